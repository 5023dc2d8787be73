/*
 * Loads the latest entries inside the caller's coroutine and stores them in latestEntries. When
 * there is no parser, the stored list becomes empty.
 */
package fleet.ssh.frontend.components

import androidx.compose.runtime.MutableState
import fleet.ssh.frontend.mina.FleetHostConfigEntry
import kotlinx.coroutines.CoroutineScope

internal class HostComboInputLoadEntries(
    private val sshConfigParser: HostComboInputSshConfigParser,
    private val latestEntries: MutableState<List<FleetHostConfigEntry>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        latestEntries.value = sshConfigParser.parser?.getLatestEntries().orEmpty()
    }
}
