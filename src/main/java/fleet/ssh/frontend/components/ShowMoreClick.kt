/*
 * Click handler that calls onClick with the handler scope and the negation of the captured
 * isMoreVisible flag.
 */
package fleet.ssh.frontend.components

import noria.ClosureContext
import noria.ui.events.HandlerScope

internal class ShowMoreClick(
    private val onClick: (ClosureContext, Boolean) -> Unit, private val isMoreVisible: Boolean
) : (HandlerScope) -> Unit {
    override fun invoke(scope: HandlerScope) {
        onClick(scope, !isMoreVisible)
    }
}
