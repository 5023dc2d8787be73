/*
 * Suspends until the tunnel has a local port, then opens the remote fsd connection by calling
 * connectRemoteFsd with every caller argument unchanged plus the scope supplied by
 * withCoroutineScope.
 */
package fleet.ssh.frontend

import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.dock.api.ShipDescriptor
import fleet.kernel.rete.Query
import fleet.ssh.frontend.mina.FleetSshConnection
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.util.async.firstNotNull
import fleet.util.async.withCoroutineScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal suspend fun CoroutineScope.awaitTunnelAndConnectRemoteFsd(
  tunnelPortFlow: StateFlow<Int?>,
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
) {
  // Wait until the tunnel port is known.
  tunnelPortFlow.firstNotNull()
  // The awaited port value is discarded here; because tunnelPortFlow is a StateFlow,
  // connectRemoteFsd still sees that current port when it collects the flow again.
  withCoroutineScope { scope ->
    connectRemoteFsd(
      newShipDescriptor,
      supervisor,
      connection,
      platform,
      remoteLauncherPathString,
      hostStatusFlow,
      fleetVersion,
      hostParams,
      remoteCacheDir,
      remotePortFlow,
      body,
      tunnelPortFlow,
      scope
    )
  }
}
