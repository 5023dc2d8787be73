package fleet.ssh.frontend.mina.proxycommand

import fleet.api.ProcessStatus
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.ReceiveChannel
import java.io.OutputStream

/**
 * A running ProxyCommand: what it prints, what it reads, and when it ends.
 */
class ProxyCommandProcess(
  val stdout: ReceiveChannel<Byte>,
  val stdin: OutputStream,
  val termination: Deferred<ProcessStatus>,
)
