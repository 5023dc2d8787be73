/*
 * Connects FleetSshConnection to an in-process Apache MINA SSH server on loopback, resolving the
 * host through FleetSshConfigParser from a config made for each test. It checks authentication by
 * an ssh-agent key, by an answered password prompt, by a cancelled prompt and by a server
 * password-change request, plus ConnectTimeout and ProxyCommand. The server is started when the
 * class is instantiated and stopped after each test.
 */
package fleet.ssh.frontend.mina

import com.jetbrains.rhizomedb.EntityStore
import fleet.ssh.frontend.AnsweringAuthHelper
import fleet.ssh.frontend.HostConnectionScope
import fleet.ssh.frontend.awaitNotification
import fleet.ssh.frontend.sshServer
import fleet.ssh.frontend.testHome
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialog
import fleet.supervisor.api.HostConnectionStatus
import fleet.util.UID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.apache.sshd.common.SshException
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.password.PasswordChangeRequiredException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path

class FleetSshConnectionTest {
  private var password = "pw"
  /**
   * "expired" always throws PasswordChangeRequiredException, whose prompt the dialog test reads.
   * Any other password is compared with the field's value at login time, so a test can change it
   * before connecting.
   */
  private val authenticator = PasswordAuthenticator { _, given, _ ->
    if (given == "expired") throw PasswordChangeRequiredException("expired", "Choose a new password", "") else given == password
  }
  /**
   * Port 0 lets the OS pick a free port. It is a var so the agent test can restart the server with
   * authorized keys.
   */
  private var server = sshServer(authenticator)
  /**
   * A SupervisorJob keeps one failing child from cancelling the rest of the shared scope.
   */
  private val hostScope = HostConnectionScope(SupervisorJob() + Dispatchers.Default, UID.random(), MutableStateFlow(HostConnectionStatus.Connecting))

  @AfterEach
  fun stop() {
    server.stop(true)
  }

  /** Resolves the host as the supervisor does, from a config made for the test, and connects. */
  private suspend fun connect(host: String, config: String, answer: String?): FleetSshConnection {
    val home = testHome("config" to config.trimIndent())
    val entry = FleetSshConfigParser(true, false, home, hostScope).resolveEffectiveHost(host, 0, null)!!
    return withTimeout(30_000) { FleetSshConnection.connect(entry, hostScope, AnsweringAuthHelper(answer)) }
  }

  /**
   * The extra text is appended as is, so each added line must bring its own indentation.
   */
  private fun config(user: String, extra: String = "") = "Host test\n  HostName 127.0.0.1\n  Port ${server.port}\n  User $user\n$extra"

  @Test
  fun `authenticates with a key of a real ssh-agent`() = runBlocking {
    val dir = testHome()
    val key = dir.resolve("id")
    // run asserts exit code 0. ssh-keygen writes the private key at key and the public key beside
    // it with a .pub suffix.
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.toString())
    server.stop(true)
    // The new server accepts only the key just made, read from its .pub file, plus the password.
    server = sshServer(authenticator, Path.of("$key.pub"))
    val socket = dir.resolve("agent.sock")
    // -D keeps the agent in the foreground, so destroy stops it. -a binds the agent to the socket
    // path given.
    val agent = ProcessBuilder("ssh-agent", "-D", "-a", socket.toString()).redirectErrorStream(true).start()
    try {
      // ssh-add would fail if run before the agent has created its socket.
      while (!socket.toFile().exists()) Thread.sleep(20)
      ProcessBuilder("ssh-add", key.toString()).apply { environment()["SSH_AUTH_SOCK"] = socket.toString() }.start().waitFor()
      // A null answer would cancel any password prompt, so success shows the key from the agent
      // was used.
      connect("test", config("keyed", "  IdentityAgent $socket"), answer = null).use {
        assertTrue(it.session.isAuthenticated)
      }
    }
    finally {
      agent.destroy()
    }
  }

  @Test
  fun `authenticates with the password the user gives, and the ConnectTimeout bounds the connect`() = runBlocking {
    val helper = AnsweringAuthHelper("pw")
    // "5x" is not a valid ConnectTimeout. The connect must still succeed and raise a notification
    // about the bad value.
    val home = testHome("config" to config("user", "  ConnectTimeout 5x"))
    val entry = FleetSshConfigParser(true, false, home, hostScope).resolveEffectiveHost("test", 0, null)!!
    FleetSshConnection.connect(entry, hostScope, helper).use { assertTrue(it.session.isAuthenticated) }
    assertEquals(1, helper.asked)
    assertEquals("Invalid SSH config property", awaitNotification("ConnectTimeout with value `5x`").title)


    // A listener whose queue is full drops further connects, so only the timeout ends this one.
    entry.setProperty(CONNECT_TIMEOUT, "1")
    // A backlog of 1 lets two queued sockets fill the listener's queue.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { full ->
      val queued = List(2) { Socket().apply { connect(full.localSocketAddress) } }
      entry.port = full.localPort
      val started = System.nanoTime()
      assertThrows<TimeoutCancellationException> { FleetSshConnection.connect(entry, hostScope, helper) }
      // 10 seconds in nanoseconds, far below the 30 seconds withTimeout would allow elsewhere, so
      // the 1-second ConnectTimeout is what ended it.
      assertTrue(System.nanoTime() - started < 10_000_000_000)
      queued.forEach(Socket::close)
    }
  }

  @Test
  fun `fails cleanly when the user cancels the password prompt`() = runBlocking {
    // Expected: the helper sends Kill on the control channel, and connect surfaces that as an
    // SshException.
    assertThrows<SshException> { connect("test", config("user"), answer = null) }
    Unit
  }

  @Test
  fun `answers the server's password change request through the dialog`() = runBlocking {
    password = "fresh"
    // Launched before connect so that it is already waiting when the dialog entity appears. It
    // completes the dialog's deferred with the password the server now accepts.
    val answered = launch {
      val dialog = EntityStore.entities.first { it.any { e -> e is PasswordChangeRequestDialog } }.filterIsInstance<PasswordChangeRequestDialog>().single()
      assertEquals("Choose a new password", dialog.prompt)
      dialog.deferred.complete("fresh")
    }
    connect("test", config("user"), answer = "expired").use { assertTrue(it.session.isAuthenticated) }
    answered.join()
    // After login, no password-change dialog entity may remain in the store.
    assertTrue(EntityStore.entities.value.none { it is PasswordChangeRequestDialog })
  }

  @Test
  fun `connects through a ProxyCommand`() = runBlocking {
    val proxy = "bash -c 'exec 3<>/dev/tcp/%h/%p; cat <&3 & exec cat >&3'"
    connect("test", config("user", "  ProxyCommand $proxy"), answer = "pw").use { connection ->
      assertTrue(connection.session.isAuthenticated)
      assertEquals("127.0.0.1", (connection.session.ioSession.remoteAddress as java.net.InetSocketAddress).address.hostAddress)
      // The remote port differs from the server's port, showing the session did not connect
      // straight to it.
      assertTrue((connection.session.ioSession.remoteAddress as java.net.InetSocketAddress).port != server.port)
    }
  }

  /**
   * inheritIO shows the command's output in the test log. Any nonzero exit fails the test.
   */
  private fun run(vararg command: String) = assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor())
}
