/*
 * Renders a header row of the host list by drawing the wrapped header through HostComboBoxHeader,
 * with a matching enterScope and exitScope around it on the same context.
 */
package fleet.ssh.frontend.components

import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal class AllHostListHeaderItem(
    private val headerElement: HostItem.Header,
) : (NoriaContext, ListItemOpts) -> Unit {
    override fun invoke(context: NoriaContext, opts: ListItemOpts) {
        noria.impl.Runtime.enterScope(context, 42)
        context.HostComboBoxHeader(headerElement)
        noria.impl.Runtime.exitScope(context)
    }
}
