/*
 * Opens and owns an authenticated MINA SSH session. connect sets up a client and reaches the host
 * either directly or through a ProxyCommand bridged to a one-shot loopback port. It waits for the
 * connect and auth futures without holding a coroutine thread, and it stores the host connection
 * scope on the session so that password callbacks on MINA's threads can reach the editor. On any
 * failure it stops what it started and rethrows.
 */
package fleet.ssh.frontend.mina

import com.jetbrains.rhizomedb.EntityStore
import fleet.api.ProcessCommand
import fleet.dock.api.KeychainKey
import fleet.frontend.auth.AuthHelper
import fleet.ssh.frontend.HostConnectionScope
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialog
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialogGeneratedRegistrar
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialogGeneratedSchema
import fleet.ssh.frontend.mina.proxycommand.ProxyCommandProcess
import fleet.ssh.frontend.mina.proxycommand.runProxyCommand
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.auth.keyboard.UserInteraction
import org.apache.sshd.client.future.AuthFuture
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.AttributeRepository
import org.apache.sshd.common.future.Cancellable
import org.apache.sshd.common.future.SshFuture
import org.apache.sshd.common.session.Session
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import kotlin.jvm.internal.Ref
import kotlin.time.Duration

private val HOST_CONNECTION_SCOPE = AttributeRepository.AttributeKey<HostConnectionScope>()

/**
 * The host connection scope that the connection stored on the session before authenticating.
 */
fun Session.getHostConnectionScope(): HostConnectionScope = getAttribute(HOST_CONNECTION_SCOPE)!!

/**
 * An authenticated SSH session to one resolved host. Closing it closes the session, the client and
 * the ProxyCommand, if any.
 */
class FleetSshConnection private constructor(private val client: SshClient, val session: ClientSession, private val proxy: Job?) : AutoCloseable {
  /**
   * Closes the session immediately rather than gracefully, then stops the client, then cancels the
   * proxy job if there is one.
   */
  override fun close() {
    session.close(true)
    client.stop()
    proxy?.cancel()
  }

  companion object {
    /**
     * Connects within the entry's ConnectTimeout, over its ProxyCommand where it has one, then
     * authenticates with the entry's keys, the agent's keys and the password that [authHelper] asks for.
     */
    suspend fun connect(entry: FleetHostConfigEntry, scope: HostConnectionScope, authHelper: AuthHelper): FleetSshConnection {
      // A null here, when the entry has no ConnectTimeout or the parse gives none, means no time
      // limit below.
      val timeout = entry.getProperty(CONNECT_TIMEOUT)?.let { safePropertyParse(CONNECT_TIMEOUT, it, null, scope, ::parseSshConfigDuration) }
      val client = SshClient.setUpDefaultClient()
      // The literal value SSH_AUTH_SOCK is passed on as null.
      client.agentFactory = FleetSshAgentFactory.create(entry.getProperty("IdentityAgent")?.takeIf { it != "SSH_AUTH_SOCK" },
                                                         entry.isIdentitiesOnly)
      client.userInteraction = FleetUserInteraction(authHelper, entry)
      client.start()
      var proxy: Job? = null
      try {
        val target = entry.getProperty(PROXY_COMMAND)?.let { command ->
          val port = CompletableDeferred<Int>()
          // The bridge completes port once its loopback socket is bound. If the proxy ends first,
          // the await below fails with the job's cause or with an IOException; once port is
          // complete, this later completeExceptionally changes nothing.
          proxy = scope.launch { runProxyCommand(this, command) { bridge(it, port) } }.apply {
            invokeOnCompletion { port.completeExceptionally(it ?: IOException("ProxyCommand `$command` ended")) }
          }
          // collate fills the empty entry with the original's values, and the lines after it point
          // the connection at the bridge. bindAddress is cleared so that the loopback connect is
          // not bound to the configured address.
          FleetHostConfigEntry().apply {
            collate(entry)
            hostName = InetAddress.getLoopbackAddress().hostAddress
            this.port = port.await()
            bindAddress = null
          }
        } ?: entry
        // Connecting and authenticating block their thread until the key exchange is done.
        val session = withContext(Dispatchers.IO) {
          withTimeout(timeout ?: Duration.INFINITE) {
            awaitConnectFuture(client, target).also { it.join() }.session
          }
        }
        // This is set before authentication because the password callbacks look it up, and the
        // lookup throws if it is missing.
        session.setAttribute(HOST_CONNECTION_SCOPE, scope)
        // A failed authentication completes the future without an exception; verify throws then.
        runInterruptible(Dispatchers.IO) { AwaitFutureProvider(SessionAuthCall(session)).invoke() as AuthFuture }.also { it.join() }.verify()
        return FleetSshConnection(client, session, proxy)
      }
      catch (e: Throwable) {
        proxy?.cancel()
        client.stop()
        throw e
      }
    }
  }
}

/**
 * Suspends until the future completes, unlike MINA's blocking await; cancelling the coroutine
 * cancels the future.
 */
private suspend fun <T> T.join() where T : SshFuture<T>, T : Cancellable =
  suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation(CancellableCanceller(this))
    addListener(FutureCompletionListener(continuation))
  }

/**
 * Serves one loopback connection whose bytes run through the ProxyCommand's stdin and stdout, until
 * either side ends.
 */
private suspend fun bridge(process: ProxyCommandProcess, port: CompletableDeferred<Int>) {
  // With backlog 1 and a single accept, and the server socket closed right after, the bridge
  // serves exactly one connection. The port is published before accept so that connect can dial
  // it.
  val socket = ServerSocketChannel.open().use { server ->
    server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1)
    port.complete((server.localAddress as InetSocketAddress).port)
    runInterruptible(Dispatchers.IO) { server.accept() }
  }
  socket.use {
    coroutineScope {
      val upstream = launch {
        runInterruptible(Dispatchers.IO) {
          // Each chunk is flushed at once so the command sees bytes without waiting for a full
          // buffer; EOF from the socket ends this side.
          val input = Channels.newInputStream(socket)
          val buffer = ByteArray(8192)
          while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            process.stdin.write(buffer, 0, count)
            process.stdin.flush()
          }
        }
      }
      // Waits for one byte, drains the bytes already queued, and writes them as one buffer: with
      // three bytes queued, one receive and two tryReceive calls make one three-byte write. A
      // closed stdout channel ends the loop, and a socket write error ends it quietly.
      val downstream = launch(Dispatchers.IO) {
        val bytes = java.io.ByteArrayOutputStream()
        try {
          while (true) {
            bytes.write(process.stdout.receiveCatching().getOrNull()?.toInt() ?: break)
            while (true) bytes.write(process.stdout.tryReceive().getOrNull()?.toInt() ?: break)
            socket.write(ByteBuffer.wrap(bytes.toByteArray()))
            bytes.reset()
          }
        }
        catch (_: IOException) {
        }
      }
      select { upstream.onJoin {}; downstream.onJoin {} }
      // Whichever side ends first, the other is cancelled so the scope returns and the socket
      // closes.
      coroutineContext.job.cancelChildren()
    }
  }
}

private class FleetUserInteraction(private val authHelper: AuthHelper, private val entry: FleetHostConfigEntry) : UserInteraction {
  override fun interactive(session: ClientSession, name: String?, instruction: String?, lang: String?, prompt: Array<String>, echo: BooleanArray): Array<String>? = null

  /**
   * Asks through the host's password prompt. Any control command aborts it, and the answer is null.
   */
  override fun resolveAuthPasswordAttempt(session: ClientSession): String? = session.getHostConnectionScope().blockingAsync {
    val responseChannel = Channel<String>(1)
    val controlChannel = Channel<ProcessCommand>()
    val result = Ref.ObjectRef<String?>()
    val abort = launch { collectControlAbort(controlChannel, responseChannel) }
    requestPassword(coroutineContext.job, authHelper, KeychainKey("ssh://${entry.username}@${entry.hostName}:${entry.port}"),
                    responseChannel, controlChannel, false, null, null, result)
    // Closing the control channel after the prompt lets the abort collector finish, and the join
    // keeps it from outliving this call.
    controlChannel.close()
    abort.join()
    result.element
  }

  /**
   * Shows a password change dialog with the server's prompt and waits for the user's new password.
   */
  override fun getUpdatedPassword(session: ClientSession, prompt: String, lang: String?): String? = session.getHostConnectionScope().blockingAsync {
    val schema = EntityStore.registered(PasswordChangeRequestDialogGeneratedRegistrar) as PasswordChangeRequestDialogGeneratedSchema
    val deferred = CompletableDeferred<String?>()
    val dialog = EntityStore.change {
      new { eid ->
        set(eid, schema.promptAttr, prompt)
        set(eid, schema.deferredAttr, deferred)
        // Prompt and deferred are set before the entity is created, so the dialog never exists
        // without them.
        schema.create(eid, true) as PasswordChangeRequestDialog
      }
    }
    try {
      deferred.await()
    }
    finally {
      // This also runs on cancellation, so the dialog does not stay in the store once nothing
      // waits on it.
      EntityStore.change { delete(dialog) }
    }
  }
}
