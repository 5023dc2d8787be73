/*
 * Ends a pending password request: every command that arrives on the control flow logs an abort
 * and closes the response channel.
 */
package fleet.ssh.frontend.mina

import fleet.api.ProcessCommand

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class AbortCollector (private val responseChannel: Channel<String>): FlowCollector<ProcessCommand> {
  override suspend fun emit(value: ProcessCommand) {
    logger.info { "getPassword aborted" }
    responseChannel.close()
  }
}
