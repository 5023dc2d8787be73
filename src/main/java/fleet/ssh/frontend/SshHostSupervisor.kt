/*
 * Runs one SSH connection from a form request to its end. It resolves the host against the user's
 * SSH config, connects, records the host in the entity store, forwards a local port to the remote
 * FSD port and runs the body with the endpoints. The status flow is set to Connecting first and to
 * Disconnected however the run ends, and each resource is released in reverse order of opening. A
 * shared list of recent hosts, newest first, is updated once a connection is made.
 */
package fleet.ssh.frontend

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityStore
import fleet.api.Platform
import fleet.api.ProtocolPath
import fleet.dock.api.ShipDescriptor
import fleet.frontend.auth.AuthHelper
import fleet.ssh.frontend.mina.FleetHostConfigEntry
import fleet.ssh.frontend.mina.FleetSshConfigParser
import fleet.ssh.frontend.mina.FleetSshConnection
import fleet.supervisor.api.HostConnectionStatus
import fleet.supervisor.api.util.RemoteFsdEndpointsEntity
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import org.apache.sshd.common.SshConstants
import org.apache.sshd.common.util.OsUtils
import org.apache.sshd.common.util.net.SshdSocketAddress
import java.nio.file.Path

/**
 * What the editor shows of a connected host.
 */
data class SshHostParams(val displayName: String, val host: String, val port: Int, val user: String)

/**
 * The supervisor's record of one open connection in the host's entity store.
 */
class SshSupervisorHostStateEntity(override val eid: Int, val params: SshHostParams) : Entity

/**
 * Opens the connections that the form asks for: resolves the host in `~/.ssh/config`, connects,
 * tunnels a local port to the remote FSD port and hands its endpoints to the body. The coroutine
 * context must hold the host's Serialization and HttpClientApi.
 */
class SshHostSupervisor(private val authHelper: AuthHelper, private val remoteFsdPort: Int) {
  companion object {
    /**
     * This list is shared by every supervisor in the process, and only run writes to it.
     */
    private val recent = MutableStateFlow<List<String>>(emptyList())

    /**
     * Hosts of the connections opened in this run, newest first.
     */
    val recentHosts: StateFlow<List<String>> get() = recent
  }

  suspend fun run(
    request: OpenSshRequest,
    statusFlow: MutableStateFlow<HostConnectionStatus>,
    body: suspend (CoroutineScope, RemoteFsdEndpointsEntity) -> Unit,
  ) {
    val arguments = request.connectionArguments
    statusFlow.value = HostConnectionStatus.Connecting
    try {
      coroutineScope {
        // A failure in a host coroutine does not pass up through this child job. The job stays
        // active until it is cancelled, so without the cancel in the finally below, coroutineScope
        // would wait on it forever.
        val hostJob = SupervisorJob(coroutineContext.job)
        val hostScope = HostConnectionScope(coroutineContext + hostJob + Dispatchers.Default, UID.random(), statusFlow)
        try {
          val parser = FleetSshConfigParser(true, false, Path.of(System.getProperty("user.home")), hostScope)
          // Port 0 is passed when the form left the port empty. If the parser resolves nothing,
          // the fallback entry uses the typed host, plus port 22 and the current OS user where the
          // form gave none.
          val entry = parser.resolveEffectiveHost(arguments.host, arguments.port ?: 0, arguments.username)
                      ?: FleetHostConfigEntry().apply {
                        hostName = arguments.host
                        port = arguments.port ?: SshConstants.DEFAULT_PORT
                        username = arguments.username ?: OsUtils.getCurrentUser()
                      }
          // A key chosen in the form goes ahead of any keys the config lists.
          arguments.identityFile?.let { entry.identities = listOf(it) + entry.identities }
          FleetSshConnection.connect(entry, hostScope, authHelper).use { connection ->
            recent.update { listOf(arguments.host) + (it - arguments.host) }
            val params = SshHostParams(arguments.displayName ?: arguments.host, entry.hostName, entry.port, entry.username)
            // The record lives as long as the connection; the finally below removes it even when
            // the tunnel or the body fails.
            val hostState = EntityStore.change { new { eid -> SshSupervisorHostStateEntity(eid, params) } }
            try {
              val remotePortFlow = MutableStateFlow<Int?>(remoteFsdPort)
              val tunnelPortFlow = MutableStateFlow<Int?>(null)
              // Port 0 on the local side lets the OS pick a free port, which the tracker reports
              // as its bound address. The far side is the FSD port on the remote host's localhost,
              // and use closes the tunnel once the call inside returns.
              connection.session.createLocalPortForwardingTracker(SshdSocketAddress("localhost", 0),
                                                                 SshdSocketAddress("localhost", remotePortFlow.value!!)).use { tunnel ->
                tunnelPortFlow.value = tunnel.boundAddress.port
                hostScope.awaitTunnelAndConnectRemoteFsd(tunnelPortFlow, this@SshHostSupervisor, connection,
                                                         Platform(connection.session.serverVersion), "", ShipDescriptor(hostScope.hostId.id),
                                                         statusFlow, "", { hostState.params }, ProtocolPath(""), remotePortFlow, body)
              }
            }
            finally {
              EntityStore.change(hostStateDeleter(hostState))
            }
          }
        }
        finally {
          hostJob.cancel()
        }
      }
    }
    finally {
      // This is reached on success, failure and cancellation alike, so observers always end at
      // Disconnected.
      statusFlow.value = HostConnectionStatus.Disconnected
    }
  }
}
