// Stand-in for the host editor's UI toolkit (noria), on top of Compose: contexts that record what they draw.
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

/** Where a handler runs. */
open class ClosureContext

/** Drawing calls on a context record Compose content; [Content] shows it. */
class NoriaContext : ClosureContext() {
  internal val scopes = ArrayDeque<Int>()
  private val recorded = mutableListOf<@Composable () -> Unit>()

  fun draw(content: @Composable () -> Unit) {
    val scope = scopes.lastOrNull()
    recorded += if (scope == null) content else { { key(scope) { content() } } }
  }

  @Composable
  fun Content() = recorded.forEach { it() }
}
