/*
 * Connects an SSH session to a local SSH agent through a socket or named pipe. The companion picks
 * the candidate socket paths and whether connection failures are only logged. createClient then
 * tries each path in turn inside the session's host connection scope and returns the first
 * connected client, or null. Each client talks to the socket through a pair of byte channels wired
 * into a Socket. No agent forwarding or agent server is provided.
 */
package fleet.ssh.frontend.mina

import fleet.api.Socket
import fleet.api.UnixSocketApi
import fleet.api.getEnvironment
import fleet.api.isWindows
import fleet.frontend.localHost
import fleet.kernel.waitForNotNull
import fleet.rpc.core.RpcException
import fleet.rpc.core.message
import fleet.ssh.frontend.HostConnectionScope
import fleet.ssh.frontend.createSshNotification
import fleet.util.async.catching
import kotlinx.coroutines.channels.Channel
import org.apache.sshd.agent.SshAgent
import org.apache.sshd.agent.SshAgentFactory
import org.apache.sshd.agent.SshAgentServer
import org.apache.sshd.common.FactoryManager
import org.apache.sshd.common.channel.ChannelFactory
import org.apache.sshd.common.session.ConnectionService
import org.apache.sshd.common.session.Session

internal class FleetSshAgentFactory private constructor(private val socketStrings: List<String>,
                                                        private val silentFailure: Boolean,
                                                        private val identitiesOnly: Boolean) : SshAgentFactory {

  companion object {

    /**
     * Uses the configured identity agent if given, otherwise `SSH_AUTH_SOCK` of the local host,
     * otherwise the OpenSSH agent pipe on Windows (failures to reach it are only logged).
     */
    suspend fun create(configuredIdentityAgent: String?,
                       identitiesOnly: Boolean): FleetSshAgentFactory {

      // A configured agent takes priority and its failures are reported; for example "/tmp/a.sock"
      // gives (["/tmp/a.sock"], false).
      val (socketStrings, silentFailure) = configuredIdentityAgent?.let { listOf(it) to false }
      ?: run {
        val localHost = localHost()!!
        // If SSH_AUTH_SOCK is unset on a non-Windows host, the list is empty, so
        // actualCreateClient finds nothing and returns null.
        localHost.exec.getEnvironment()["SSH_AUTH_SOCK"]?.let {
          listOf(it) to false
        } ?: if (localHost.os.isWindows) listOf("\\\\.\\pipe\\openssh-ssh-agent") to true else listOf<String>() to false
      }
      return FleetSshAgentFactory(socketStrings, silentFailure, identitiesOnly)
    }
  }

  override fun createClient(session: Session, manager: FactoryManager): SshAgent? {
    // With identitiesOnly set no agent is used at all, and null tells sshd there is no agent
    // client.
    if (identitiesOnly) return null
    return actualCreateClient(session)
  }

  fun actualCreateClient(session: Session): SshAgent? {
    // The result of the blockingAsync block is returned directly, so the synchronous sshd callback
    // receives the client, or null when no path connects.
    return session.getHostConnectionScope().blockingAsync {
      for (socketString in socketStrings) {
        // This waits until the local host is available and reads its socket API again on each
        // attempt.
        val socketOpenStrategy = waitForNotNull { localHost() }.unixSocket
        // Silent failures are only logged, RPC failures also raise a user notification, and any
        // other exception is rethrown, which ends the loop.
        val client = catching { createSocketWithClient(socketOpenStrategy, socketString, session.getHostConnectionScope()) }
          .onFailure { ex ->
            when {
              silentFailure -> logger.info(ex) { "Failed to connect to SSH agent socket $socketString" }
              ex is RpcException -> {
                logger.warn(ex) { "Failed to connect to `${socketString}`" }
                // strip the fixed prefix and the trailing character from the failure message
                createSshNotification("Configured SSH agent ignored",
                                      "Connecting to `$socketString` failed: ${ex.failure.message().drop(8).dropLast(1)}",
                                      true)
              }
              else -> throw ex
            }
          }
          .getOrNull()
        // The first successful connection stops the search; after a handled failure the next path
        // is tried.
        if (client != null) return@blockingAsync client
      }
      null
    }
  }

  private suspend fun createSocketWithClient(unixSocketApi: UnixSocketApi, socketString: String, connectionScope: HostConnectionScope): SshAgent {
    // fromServer carries bytes read from the agent to the client, and toServer carries requests
    // back; Socket takes them in the opposite order.
    val fromServer = Channel<ByteArray>()
    val toServer = Channel<ByteArray>()
    val socket = Socket(toServer, fromServer)
    unixSocketApi.connectToUnixSocket(socketString, socket)
    return FleetSshAgentClient(fromServer, toServer, connectionScope)
  }

  override fun getChannelForwardingFactories(manager: FactoryManager): List<ChannelFactory> {
    return emptyList()
  }

  override fun createServer(service: ConnectionService): SshAgentServer? {
    return null
  }
}
