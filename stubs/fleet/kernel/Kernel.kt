// Stand-in for the host editor's API (fleet.kernel): sagas (background work whose failure stays in its result) and waiting.
package fleet.kernel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun <T> saga(scope: CoroutineScope, body: suspend CoroutineScope.() -> T): Deferred<T> {
  val result = CompletableDeferred<T>()
  scope.launch { result.completeWith(runCatching { body() }) }
  return result
}

@JvmName("sagaIn")
fun <T> CoroutineScope.saga(body: suspend CoroutineScope.() -> T): Deferred<T> = saga(this, body)

suspend fun <T : Any> waitForNotNull(value: () -> T?): T {
  while (true) {
    value()?.let { return it }
    delay(20)
  }
}
