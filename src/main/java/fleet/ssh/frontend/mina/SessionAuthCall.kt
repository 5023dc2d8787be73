/*
 * Starts authentication on an existing client session and returns its cancellable future, turning
 * an interrupted I/O call into an InterruptedException.
 */
package fleet.ssh.frontend.mina

import java.io.InterruptedIOException

import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.future.Cancellable

internal class SessionAuthCall(private val session: ClientSession) : () -> Cancellable {
  override fun invoke(): Cancellable {
    return try {
      session.auth()
    }
    catch (e: InterruptedIOException) {
      throw e.cause as? InterruptedException ?: InterruptedException(e.toString())
    }
  }
}
