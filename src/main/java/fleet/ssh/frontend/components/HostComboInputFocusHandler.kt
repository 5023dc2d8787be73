/*
 * Reloads the host entries when the input holds focus. Each call checks the focus state. On focus,
 * it starts a coroutine in pluginScope that runs HostComboInputLoadEntries, which refills
 * latestEntries.
 */
package fleet.ssh.frontend.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import fleet.kernel.plugins.PluginScope
import fleet.ssh.frontend.mina.FleetHostConfigEntry
import kotlinx.coroutines.launch
import noria.ClosureContext

internal class HostComboInputFocusHandler(
    private val pluginScope: PluginScope,
    private val sshConfigParser: HostComboInputSshConfigParser,
    private val latestEntries: MutableState<List<FleetHostConfigEntry>>,
) : (ClosureContext, FocusState) -> Unit {
    override fun invoke(closureContext: ClosureContext, focusState: FocusState) {
        // When focus is lost nothing happens, so the entries stay as last loaded.
        if (focusState.hasFocus) {
            pluginScope.launch(block = HostComboInputLoadEntries(sshConfigParser, latestEntries))
        }
    }
}
