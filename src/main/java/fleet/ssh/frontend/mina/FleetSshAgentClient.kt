package fleet.ssh.frontend.mina

import fleet.ssh.frontend.HostConnectionScope
import kotlinx.coroutines.channels.Channel
import org.apache.sshd.agent.common.AbstractAgentProxy
import org.apache.sshd.common.util.buffer.Buffer
import org.apache.sshd.common.util.buffer.ByteArrayBuffer
import java.io.EOFException

/**
 * An ssh-agent client over the two channels of an agent socket. MINA's AbstractAgentProxy speaks
 * the protocol; each request is sent whole and its reply read by its length prefix. MINA's threads
 * wait for the reply through the host connection scope.
 */
internal class FleetSshAgentClient(
  private val fromServer: Channel<ByteArray>,
  private val toServer: Channel<ByteArray>,
  private val scope: HostConnectionScope,
) : AbstractAgentProxy(null) {
  private var received = ByteArray(0)

  @Volatile
  private var open = true

  override fun isOpen(): Boolean = open

  @Synchronized
  override fun request(buffer: Buffer): Buffer = scope.blockingAsync {
    toServer.send(buffer.compactData)
    val length = ByteArrayBuffer(read(4)).int
    ByteArrayBuffer(read(length))
  }

  private suspend fun read(count: Int): ByteArray {
    while (received.size < count) {
      received += fromServer.receiveCatching().getOrNull() ?: throw EOFException("The SSH agent closed the connection")
    }
    return received.copyOf(count).also { received = received.copyOfRange(count, received.size) }
  }

  override fun close() {
    open = false
    toServer.close()
    super.close()
  }
}
