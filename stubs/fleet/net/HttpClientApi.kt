// Stand-in for the host editor's API (fleet.net): its HTTP client service, carried in the coroutine context.
package fleet.net

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class HttpClientApi : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<HttpClientApi>
}
