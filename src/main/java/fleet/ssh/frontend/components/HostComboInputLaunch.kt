/*
 * Starts an entry refresh in pluginScope rather than in the passed scope, so invoke returns
 * without waiting for the parser.
 */
package fleet.ssh.frontend.components

import androidx.compose.runtime.MutableState
import fleet.kernel.plugins.PluginScope
import fleet.ssh.frontend.mina.FleetHostConfigEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HostComboInputLaunch(
    private val pluginScope: PluginScope,
    private val sshConfigParser: HostComboInputSshConfigParser,
    private val latestEntries: MutableState<List<FleetHostConfigEntry>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pluginScope.launch {
            // With no parser, because no user path was given, the list is set to empty and the old
            // entries are not kept.
            latestEntries.value = sshConfigParser.parser?.getLatestEntries().orEmpty()
        }
    }
}
