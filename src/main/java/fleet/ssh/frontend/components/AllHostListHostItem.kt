/*
 * Renders one host row by passing the host's name and the row options to HostComboBoxItem, with a
 * matching enterScope and exitScope around the call.
 */
package fleet.ssh.frontend.components

import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal class AllHostListHostItem(
    private val element: HostItem.Host
) : (NoriaContext, ListItemOpts) -> Unit {
    override fun invoke(context: NoriaContext, opts: ListItemOpts) {
        noria.impl.Runtime.enterScope(context, 41)
        context.HostComboBoxItem(element.name, opts)
        noria.impl.Runtime.exitScope(context)
    }
}
