// Stand-in for the host editor's API (fleet.rpc.core): RPC serialization service and failures.
package fleet.rpc.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Serialization : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<Serialization>
}

class RpcFailure(val text: String)

/** The failure as the host prints it: `Failure(<text>)`. */
fun RpcFailure.message(): String = "Failure($text)"

class RpcException(val failure: RpcFailure) : Exception(failure.text)
