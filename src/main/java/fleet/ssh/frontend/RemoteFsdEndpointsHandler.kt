package fleet.ssh.frontend

import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.dock.api.ShipDescriptor
import fleet.kernel.rete.Query
import fleet.ssh.frontend.mina.FleetSshConnection
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The handler of a remote FSD connection: the host is connected once the daemon's endpoints are
 * known, and [body] runs with them. The remote daemon is expected to run already at the remote
 * port, so the launcher path, version and cache directory are not used to start one.
 */
internal fun remoteFsdEndpointsHandler(
  supervisor: SshHostSupervisor,
  connection: FleetSshConnection,
  platform: Platform,
  remoteLauncherPathString: String,
  newShipDescriptor: ShipDescriptor,
  hostStatusFlow: MutableStateFlow<HostConnectionStatus>,
  fleetVersion: String,
  hostParams: Query<SshHostParams>,
  remoteCacheDir: ProtocolPath,
  remotePortFlow: MutableStateFlow<Int?>,
  body: suspend (CoroutineScope, RemoteFsdEndpointsEntity) -> Unit,
): suspend (CoroutineScope, RemoteFsdEndpointsEntity) -> Unit = { scope, endpoints ->
  hostStatusFlow.value = HostConnectionStatus.Connected
  body(scope, endpoints)
}
