// Stand-in for the host editor's API (fleet.util.async): coroutine helpers.
package fleet.util.async

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlin.coroutines.cancellation.CancellationException

/** Like runCatching, but a cancellation is rethrown. */
inline fun <T> catching(body: () -> T): Result<T> =
  runCatching(body).onFailure { if (it is CancellationException) throw it }

suspend fun <T : Any> Flow<T?>.firstNotNull(): T = filterNotNull().first()

/** Runs [body] with a child scope that is cancelled when the body returns. */
suspend fun <T> withCoroutineScope(body: suspend (CoroutineScope) -> T): T = coroutineScope {
  val child = CoroutineScope(coroutineContext + Job(coroutineContext.job))
  try { body(child) } finally { child.cancel() }
}
