// Stand-in for the host editor's API (fleet.api): the local host, its processes, environment and unix sockets.
package fleet.api

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.io.InputStream
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

data class Platform(val name: String)

data class ProtocolPath(val path: String)

sealed interface ProcessCommand {
  data object Kill : ProcessCommand
}

class Os(val name: String) {
  companion object {
    fun local(): Os = Os(System.getProperty("os.name"))
  }
}

fun isWindows(os: Os): Boolean = os.name.startsWith("Windows")

val Os.isWindows: Boolean
  @JvmName("osIsWindows") get() = isWindows(this)

/** Scope of the host's I/O pumps: they live as long as their streams. */
internal val hostIoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

class LocalHost {
  val exec = Exec()
  val os = Os.local()
  val unixSocket = UnixSocketApi()
}

data class ProcessStatus(val exitCode: Int)

fun getExitCode(status: ProcessStatus): Int = status.exitCode

class ExecResult(val exitCode: Deferred<ProcessStatus>)

class Exec {
  internal fun start(command: List<String>, workingDir: String? = null): Process =
    ProcessBuilder(command).apply { workingDir?.let { directory(File(it)) } }.start()

  suspend fun exec(executable: String, args: List<String>, workingDir: String, stdout: Channel<Byte>, stderr: Channel<Byte>): Result<ExecResult> =
    runCatching {
      val process = runInterruptible(Dispatchers.IO) { start(listOf(executable) + args, workingDir) }
      process.inputStream.pumpTo(stdout)
      process.errorStream.pumpTo(stderr)
      ExecResult(process.termination())
    }
}

internal fun Process.termination(): Deferred<ProcessStatus> =
  CompletableDeferred<ProcessStatus>().also { deferred -> onExit().thenAccept { deferred.complete(ProcessStatus(it.exitValue())) } }

internal fun InputStream.pumpTo(channel: SendChannel<Byte>) {
  hostIoScope.launch {
    use { input ->
      val buffer = ByteArray(8192)
      while (true) {
        val n = runInterruptible { input.read(buffer) }
        if (n < 0) break
        for (i in 0 until n) channel.send(buffer[i])
      }
    }
    channel.close()
  }
}

fun Exec.getEnvironment(): Map<String, String> = System.getenv()

suspend fun ReceiveChannel<Byte>.readAllBytes(): ByteArray {
  val out = java.io.ByteArrayOutputStream()
  for (b in this) out.write(b.toInt())
  return out.toByteArray()
}

/** Two directions of a byte stream: what is sent to the server and what comes from it. */
class Socket(val toServer: Channel<ByteArray>, val fromServer: Channel<ByteArray>)

class UnixSocketApi {
  suspend fun connectToUnixSocket(path: String, socket: Socket) {
    val channel = try {
      runInterruptible(Dispatchers.IO) { SocketChannel.open(UnixDomainSocketAddress.of(path)) }
    }
    catch (e: Exception) {
      throw fleet.rpc.core.RpcException(fleet.rpc.core.RpcFailure(e.toString()))
    }
    hostIoScope.launch {
      try { for (bytes in socket.toServer) channel.write(ByteBuffer.wrap(bytes)) }
      finally { channel.close() }
    }
    hostIoScope.launch {
      val buffer = ByteBuffer.allocate(8192)
      try {
        while (runInterruptible { channel.read(buffer.clear()) } >= 0) {
          socket.fromServer.send(buffer.array().copyOf(buffer.position()))
        }
      }
      catch (_: java.io.IOException) {
      }
      finally { socket.fromServer.close() }
    }
  }
}
