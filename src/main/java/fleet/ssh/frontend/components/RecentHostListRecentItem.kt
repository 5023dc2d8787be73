/*
 * Renders one recent-host row by passing its name and the row options to HostComboBoxItem, with a
 * matching enterScope and exitScope around the call.
 */
package fleet.ssh.frontend.components

import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal class RecentHostListRecentItem(
    private val element: HostItem.Recent,
) : (NoriaContext, ListItemOpts) -> Unit {
    override fun invoke(context: NoriaContext, opts: ListItemOpts) {
        noria.impl.Runtime.enterScope(context, 43)
        context.HostComboBoxItem(element.name, opts)
        noria.impl.Runtime.exitScope(context)
    }
}
