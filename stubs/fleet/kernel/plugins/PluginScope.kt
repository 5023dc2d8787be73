// Stand-in for the host editor's API (fleet.kernel.plugins): the scope a plug-in's work runs in.
package fleet.kernel.plugins

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope
