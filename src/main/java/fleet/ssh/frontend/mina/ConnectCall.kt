/*
 * Starts an SSH connect to the host entry from the entry's bind address and returns the
 * cancellable future.
 */
package fleet.ssh.frontend.mina

import java.io.InterruptedIOException

import org.apache.sshd.client.SshClient
import org.apache.sshd.common.future.Cancellable

internal class ConnectCall(private val client: SshClient,
                          private val entry: FleetHostConfigEntry) : () -> Cancellable {
  override fun invoke(): Cancellable {
    return try {
      client.connect(entry, null, entry.bindAddress)
    }
    catch (e: InterruptedIOException) {
      // An interrupted I/O call becomes an InterruptedException, reusing the original one when it
      // is the cause.
      throw e.cause as? InterruptedException ?: InterruptedException(e.toString())
    }
  }

}
