/*
 * Builds the Host field with a drop-down under it. A Recent section comes from the supervisor's
 * shared recent list, and an All hosts section comes from the config entries the parser loads into
 * latestEntries. The rows are rebuilt on each composition and shown while the field has focus or
 * the pointer is over the list, and choosing a named row writes that host into the field's model.
 */
package fleet.ssh.frontend.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fleet.kernel.plugins.PluginScope
import fleet.ssh.frontend.SshHostSupervisor
import fleet.ssh.frontend.mina.FleetHostConfigEntry
import noria.ClosureContext
import noria.NoriaContext
import noria.ui.components.TextInputModel
import noria.ui.components.list.ListItemOpts
import noria.ui.events.HandlerScope
import java.nio.file.Path

/**
 * The Host field with its picker: while the field has focus, a list under it offers the recent
 * hosts and the hosts of `~/.ssh/config`, which are loaded when the field is first shown and each
 * time it gets focus.
 */
@Composable
fun HostComboInput(model: TextInputModel) {
  val coroutineScope = rememberCoroutineScope()
  val pluginScope = remember { PluginScope(coroutineScope.coroutineContext) }
  // A missing user.home gives a null path rather than a failure.
  val sshConfigParser = remember { HostComboInputSshConfigParser(System.getProperty("user.home")?.let(Path::of), pluginScope) }
  val latestEntries = remember { mutableStateOf(emptyList<FleetHostConfigEntry>()) }
  val recentHosts by SshHostSupervisor.recentHosts.collectAsState()
  var isFocused by remember { mutableStateOf(false) }
  // A press on the list takes the focus from the field: the list stays while the pointer is on it.
  val list = remember { MutableInteractionSource() }
  val isListHovered by list.collectIsHoveredAsState()
  // Because it is keyed on Unit, the launch runs once, when the field first appears.
  LaunchedEffect(Unit, block = HostComboInputLaunch(pluginScope, sshConfigParser, latestEntries))

  val focusHandler = HostComboInputFocusHandler(pluginScope, sshConfigParser, latestEntries)
  Column {
    TextInput(model, Modifier.onFocusChanged {
      isFocused = it.hasFocus
      // Each focus change, whether focus is gained or lost, goes to the handler with a fresh
      // ClosureContext.
      focusHandler(ClosureContext(), it)
    })
    if (isFocused || isListHovered) {
      // Each row pairs an item with its renderer. The separator's item is null, and every config
      // entry adds one row, duplicates included.
      val rows = buildList<Pair<HostItem?, (NoriaContext, ListItemOpts) -> Unit>> {
        val recentHeader = HostItem.Header("Recent")
        add(recentHeader to RecentHostListHeaderItem(recentHeader))
        recentHosts.forEach { host -> HostItem.Recent(host).let { add(it to RecentHostListRecentItem(it)) } }
        add(null to SeparatorItemContent)
        val allHeader = HostItem.Header("All hosts")
        add(allHeader to AllHostListHeaderItem(allHeader))
        latestEntries.value.forEach { entry -> HostItem.Host(entry.host).let { add(it to AllHostListHostItem(it)) } }
      }
      val onChoose = HostComboInputOnChoose(model)
      Column(Modifier.fillMaxWidth().border(1.dp, Color.Gray).hoverable(list)) {
        rows.forEach { (item, render) ->
          val interaction = remember { MutableInteractionSource() }
          val isHovered by interaction.collectIsHoveredAsState()
          // A row is highlighted only while it is hovered and has a name, so headers and the
          // separator never look selected.
          val context = NoriaContext().also { render(it, ListItemOpts(isSelected = isHovered && item?.name != null)) }
          val rowModifier = Modifier.hoverable(interaction)
          // The separator takes no clicks. A header does take them, but onChoose finds no name in
          // it and leaves the text as it is.
          Column(if (item == null) rowModifier else rowModifier.clickable { onChoose(HandlerScope(), listOf(item)) }) {
            context.Content()
          }
        }
      }
    }
  }
}
