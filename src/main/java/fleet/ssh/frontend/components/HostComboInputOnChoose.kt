/*
 * Handles a choice in the host list by putting the first named item's host into the text model,
 * and stops propagation whether or not any item had a name.
 */
package fleet.ssh.frontend.components

import noria.model.Propagate
import noria.ui.components.TextInputModel
import noria.ui.events.HandlerScope

internal class HostComboInputOnChoose(
    private val text: TextInputModel
) : (HandlerScope, List<HostItem>) -> Propagate {
    override fun invoke(scope: HandlerScope, items: List<HostItem>): Propagate {
        items.firstNotNullOfOrNull { it.name }?.also { host ->
            text.state.update(HostComboInputSetHost(host))
        }
        return Propagate.STOP
    }
}
