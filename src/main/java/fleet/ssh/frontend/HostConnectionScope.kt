/*
 * Pairs a coroutine context with a host ID and a mutable connection-status flow, giving one host's
 * work its own coroutine scope.
 */
package fleet.ssh.frontend

import fleet.supervisor.api.HostConnectionStatus
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

class HostConnectionScope(
    override val coroutineContext: CoroutineContext,
    val hostId: UID,
    val statusFlow: MutableStateFlow<HostConnectionStatus>,
): CoroutineScope {
    override fun toString(): String {
        return "HostConnectionScope(coroutineContext=$coroutineContext)"
    }

    /**
     * Blocks the calling thread until the block, started in this scope with async, returns its
     * value or rethrows its exception.
     */
    fun <T> blockingAsync(block: suspend CoroutineScope.() -> T): T {
        return runBlocking {
            // The block runs in this host scope, not in the runBlocking scope.
            this@HostConnectionScope.async(block = block).await()
        }
    }
}
