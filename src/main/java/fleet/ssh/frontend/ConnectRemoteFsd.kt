/*
 * Connects to the remote fsd over the SSH tunnel. Tunnel ports are mapped to localhost addresses
 * and held as a StateFlow, which withRemoteFsdConnection uses together with the serialization and
 * HTTP services. A handler built by remoteFsdEndpointsHandler from the supervisor, connection,
 * host parameters and status flows receives the resulting endpoints along with body.
 */
package fleet.ssh.frontend

import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.dock.api.ShipDescriptor
import fleet.kernel.rete.Query
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.ssh.frontend.mina.FleetSshConnection
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.supervisor.api.util.withRemoteFsdConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn

/**
 * Serialization and HttpClientApi must be present in the receiver's coroutine context, or the !!
 * operators throw NullPointerException. Null ports are filtered out before mapping, and the
 * suspending stateIn waits for the first address before the connection starts.
 */
internal suspend fun CoroutineScope.connectRemoteFsd(
  newShipDescriptor: ShipDescriptor,
  supervisor: SshHostSupervisor,
  connection: FleetSshConnection,
  platform: Platform,
  remoteLauncherPathString: String,
  hostStatusFlow: MutableStateFlow<HostConnectionStatus>,
  fleetVersion: String,
  hostParams: Query<SshHostParams>,
  remoteCacheDir: ProtocolPath,
  remotePortFlow: MutableStateFlow<Int?>,
  body: suspend (CoroutineScope, RemoteFsdEndpointsEntity) -> Unit,
  tunnelPortFlow: StateFlow<Int?>,
  scope: CoroutineScope,
) {
  // The address flow lives in the given scope; services are taken from this scope's context.
  withRemoteFsdConnection(
    tunnelAddressFlow(tunnelPortFlow.filterNotNull()).stateIn(scope),
    serialization = coroutineContext[Serialization]!!,
    httpClientApi = coroutineContext[HttpClientApi]!!,
    remoteFsdEndpointsHandler(
      supervisor,
      connection,
      platform,
      remoteLauncherPathString,
      newShipDescriptor,
      hostStatusFlow,
      fleetVersion,
      hostParams,
      remoteCacheDir,
      remotePortFlow,
      body)
  )
}
