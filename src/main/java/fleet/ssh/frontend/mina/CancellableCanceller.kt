/*
 * Adapts a Cancellable into a completion handler that cancels it for any cause, including null.
 */
package fleet.ssh.frontend.mina

import org.apache.sshd.common.future.Cancellable

internal class CancellableCanceller(private val cancellable: Cancellable) : (Throwable?) -> Unit {
  override fun invoke(cause: Throwable?) {
    cancellable.cancel()
  }
}
