/*
 * Tests the SSH frontend end to end against a local SSH server and a fake FSD that answers each
 * connection with one line. It checks the status sequence, the host record, the tunnel, the recent
 * hosts list and cleanup, and it also checks a JSON round trip of the open request.
 */
package fleet.ssh.frontend

import com.jetbrains.rhizomedb.EntityStore
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.supervisor.api.HostConnectionStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class SshHostSupervisorTest {
  @Test
  fun `an open request keeps its arguments across a JSON round trip`() {
    // One request has every field set and one has only the host, so both values and nulls are
    // checked.
    listOf(SshConnectionArguments("host", 2222, "name", "user", "/key"), SshConnectionArguments("host", null, null, null, null)).forEach {
      val request = OpenSshRequest(it)
      assertEquals(request, Json.decodeFromString<OpenSshRequest>(Json.encodeToString(request)))
    }
  }

  @Test
  fun `runs a request, which connects, tunnels to the remote FSD, runs the body and cleans up`() = runBlocking(Serialization() + HttpClientApi()) {
    val server = sshServer(PasswordAuthenticator { user, password, _ -> user == "me" && password == "pw" })
    val fsd = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    // Answers each connection with one line and closes it. Closing fsd makes accept throw, and
    // runCatching turns that into the end of the thread.
    thread(isDaemon = true) { runCatching { while (true) fsd.accept().use { it.getOutputStream().write("fsd\n".toByteArray()) } } }
    testHome("config" to "Host box\n  HostName 127.0.0.1\n  Port ${server.port}\n  User me")
    val statuses = mutableListOf<HostConnectionStatus>()
    val status = MutableStateFlow<HostConnectionStatus>(HostConnectionStatus.Disconnected)
    // Unconfined lets the collector take each status as soon as the run sets it.
    val seen = launch(Dispatchers.Unconfined) { status.collect { statuses += it } }
    val supervisor = SshHostSupervisor(AnsweringAuthHelper("pw"), fsd.localPort)
    var answer: String? = null
    supervisor.run(OpenSshRequest(SshConnectionArguments("box", null, "My box", null, null)), status) { _, endpoints ->
      assertTrue(EntityStore.entities.value.any { it is SshSupervisorHostStateEntity && it.params.displayName == "My box" })
      // The endpoint is the local end of the tunnel, so a port equal to fsd's would mean the body
      // bypassed the tunnel.
      val port = endpoints.address.removePrefix("localhost:").toInt()
      assertTrue(port != fsd.localPort)
      answer = runInterruptible(Dispatchers.IO) { Socket("localhost", port).use { it.getInputStream().bufferedReader().readLine() } }
    }
    assertEquals("fsd", answer)
    // The first Disconnected is the flow's initial value.
    assertEquals(listOf(HostConnectionStatus.Disconnected, HostConnectionStatus.Connecting, HostConnectionStatus.Connected, HostConnectionStatus.Disconnected), statuses)
    assertTrue(EntityStore.entities.value.none { it is SshSupervisorHostStateEntity })
    assertEquals("box", SshHostSupervisor.recentHosts.value.first())

    server.stop(true)
    // With the server stopped, the run must fail, and its finally still leaves the status at
    // Disconnected.
    assertThrows<Exception> { supervisor.run(OpenSshRequest(SshConnectionArguments("box", null, null, null, null)), status) { _, _ -> } }
    assertEquals(HostConnectionStatus.Disconnected, status.value)
    seen.cancel()
    fsd.close()
  }
}
