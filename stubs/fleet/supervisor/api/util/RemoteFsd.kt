// Stand-in for the host editor's API (fleet.supervisor.api.util): its client of the remote file-system daemon.
package fleet.supervisor.api.util

import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runInterruptible
import java.net.Socket

class RemoteFsdEndpointsEntity(val address: String)

/** Connects to the daemon at the flow's current address, then hands its endpoints to [handler]. */
suspend fun withRemoteFsdConnection(
  addressFlow: StateFlow<String>,
  serialization: Serialization,
  httpClientApi: HttpClientApi,
  handler: suspend (CoroutineScope, RemoteFsdEndpointsEntity) -> Unit,
) {
  val address = addressFlow.value
  runInterruptible(Dispatchers.IO) { Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()) }.use {
    coroutineScope { handler(this, RemoteFsdEndpointsEntity(address)) }
  }
}
