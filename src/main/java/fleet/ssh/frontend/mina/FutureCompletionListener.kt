/*
 * Turns an SSH future's completion into a resume, cancel or failure of a suspended coroutine,
 * based on the future's final state.
 */
package fleet.ssh.frontend.mina

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import org.apache.sshd.common.RuntimeSshException
import org.apache.sshd.common.future.Cancellable
import org.apache.sshd.common.future.SshFuture
import org.apache.sshd.common.future.SshFutureListener

internal class FutureCompletionListener<T>(private val continuation: CancellableContinuation<Unit>) : SshFutureListener<T> where T : SshFuture<T>, T : Cancellable {
  override fun operationComplete(future: T) {
    // Skips callbacks that arrive after the continuation was already resumed or cancelled, because
    // resuming it twice would throw.
    if (!continuation.isActive) return
    if(future.isCanceled) {
      continuation.cancel()
    } else if (future.exception != null) {
      // Unwraps a wrapped CancellationException so that the coroutine sees a cancellation and not
      // a failure.
      if (future.exception is RuntimeSshException && future.exception.cause is CancellationException)
        continuation.cancel(future.exception.cause!!)
      else continuation.resumeWithException(future.exception)
    } else if (future.isDone) continuation.resume(Unit)
    else logger.warn { "${future::class.simpleName} listener was called, but the future is not done." }
  }
}
