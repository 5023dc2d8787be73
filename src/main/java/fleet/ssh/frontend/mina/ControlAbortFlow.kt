/*
 * Suspends, collecting control commands until the control channel closes or the coroutine is
 * cancelled, and closes the response channel on each command.
 */
package fleet.ssh.frontend.mina

import fleet.api.ProcessCommand

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

internal suspend fun CoroutineScope.collectControlAbort(controlChannel: Channel<ProcessCommand>, responseChannel: Channel<String>) {
  controlChannel.receiveAsFlow().collect(AbortCollector(responseChannel))
}
