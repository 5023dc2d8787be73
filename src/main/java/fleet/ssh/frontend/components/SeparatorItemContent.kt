/*
 * Stateless list-item renderer shared as a single object. It draws a horizontal separator with 2
 * dp of vertical padding, with a matching enterScope and exitScope around it.
 */
package fleet.ssh.frontend.components

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.components.horizontalSeparator
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

internal object SeparatorItemContent : (NoriaContext, ListItemOpts) -> Unit {
    override fun invoke(context: NoriaContext, opts: ListItemOpts) {
        noria.impl.Runtime.enterScope(context, 40)
        context.horizontalSeparator(Modifier.padding(vertical = 2.dp))
        noria.impl.Runtime.exitScope(context)
    }
}
