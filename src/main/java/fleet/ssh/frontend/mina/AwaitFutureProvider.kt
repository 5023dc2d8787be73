/*
 * Wraps a supplier of a cancellable SSH future so that a blocking I/O call that is interrupted
 * surfaces as an InterruptedException.
 */
package fleet.ssh.frontend.mina

import java.io.InterruptedIOException

import org.apache.sshd.common.future.Cancellable

internal class AwaitFutureProvider<T : Cancellable>(private val futureProvider: () -> T) : () -> T {
  override fun invoke(): T {
    // An interrupted I/O call is reported as an InterruptedException
    return try {
      futureProvider()
    }
    catch (e: InterruptedIOException) {
      // Rethrows the original InterruptedException when it is the cause; otherwise builds one from
      // the I/O exception's text.
      throw e.cause as? InterruptedException ?: InterruptedException(e.toString())
    }
  }
}
