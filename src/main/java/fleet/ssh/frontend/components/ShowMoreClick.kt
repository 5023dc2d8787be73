package fleet.ssh.frontend.components

import noria.ui.events.HandlerScope

internal class ShowMoreClick(
    private val onClick: (noria.ClosureContext, Boolean) -> Unit, private val isMoreVisible: Boolean
) : (noria.ui.events.HandlerScope) -> Unit {
    override fun invoke(link: HandlerScope) {
        onClick(link, !isMoreVisible)
    }
}
