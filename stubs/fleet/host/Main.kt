// Stand-in for the host editor that loads the plug-in: its services, a console password prompt and
// password-change dialog, and two commands that open an SSH connection the way the editor does.
package fleet.host

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityStore
import fleet.api.ProcessCommand
import fleet.dock.api.KeychainKey
import fleet.frontend.auth.AuthHelper
import fleet.frontend.auth.CredentialsCallback
import fleet.frontend.layout.WindowEntity
import fleet.net.HttpClientApi
import fleet.rpc.core.Serialization
import fleet.ssh.frontend.OpenSshRequest
import fleet.ssh.frontend.SshConnectionArguments
import fleet.ssh.frontend.SshHostSupervisor
import fleet.ssh.frontend.components.SshForm
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialog
import fleet.ssh.frontend.dialog.PasswordChangeRequestDialogGeneratedRegistrar
import fleet.ssh.frontend.mina.FleetSshConfigParser
import fleet.supervisor.api.HostConnectionStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import noria.NoriaContext
import noria.ui.components.TextInputModel
import java.nio.file.Path
import kotlin.system.exitProcess

private val hostServices = Serialization() + HttpClientApi()

private suspend fun ask(prompt: String): String? = withContext(Dispatchers.IO) {
  System.console()?.readPassword(prompt)?.let(::String) ?: run { print(prompt); System.out.flush(); readlnOrNull() }
}

/** The host's password prompt, on the console. An empty answer or end of input cancels it. */
object ConsolePasswordPrompt : AuthHelper {
  override suspend fun getPassword(
    keychainKey: KeychainKey, responseChannel: Channel<String>, controlChannel: Channel<ProcessCommand>, allowEmpty: Boolean,
    showRejects: Boolean, window: WindowEntity?, dialogBlock: (ChangeScope, CredentialsCallback) -> Unit,
  ) {
    val answer = ask("Password for ${keychainKey.id}: ")
    if (answer.isNullOrEmpty() && !allowEmpty) controlChannel.send(ProcessCommand.Kill) else responseChannel.send(answer.orEmpty())
  }
}

/** Shows each password change dialog on the console; an empty answer cancels it. */
private fun CoroutineScope.answerPasswordChangeDialogs() = launch(Dispatchers.IO) {
  val answered = HashSet<Int>()
  EntityStore.entities.collect { entities ->
    entities.filterIsInstance<PasswordChangeRequestDialog>().filter { answered.add(it.eid) }.forEach { dialog ->
      dialog.deferred.complete(ask("${dialog.prompt.trim()} New password: ")?.ifEmpty { null })
    }
  }
}

/** As the editor's RPC would, the request crosses as JSON. */
private fun rpc(request: OpenSshRequest): OpenSshRequest = Json.decodeFromString(Json.encodeToString(request))

private fun connect(supervisor: SshHostSupervisor, target: String, identityFile: String?) = runBlocking(hostServices) {
  val user = target.substringBefore('@', "").ifEmpty { null }
  val host = target.substringAfter('@').substringBefore(':')
  val port = target.substringAfter('@').substringAfter(':', "").ifEmpty { null }?.toInt()
  FleetSshConfigParser(true, false, Path.of(System.getProperty("user.home")), this).resolveEffectiveHost(host, port ?: 0, user)?.let {
    println("HostName ${it.hostName}\nPort ${it.port}\nUser ${it.username}\nIdentityFile ${(listOfNotNull(identityFile) + it.identities).joinToString(" ")}")
  }
  val dialogs = answerPasswordChangeDialogs()
  val status = MutableStateFlow<HostConnectionStatus>(HostConnectionStatus.Connecting)
  val printer = launch(Dispatchers.Unconfined) {
    status.transformWhile { emit(it); it != HostConnectionStatus.Disconnected }.collect { println("Status: $it") }
  }
  try {
    supervisor.run(rpc(OpenSshRequest(SshConnectionArguments(host, port, null, user, identityFile))), status) { _, endpoints ->
      println("Remote FSD at ${endpoints.address}")
    }
  }
  catch (e: Exception) {
    println("Connection failed: $e${e.cause?.let { " ($it)" }.orEmpty()}")
  }
  printer.join()
  dialogs.cancel()
}

private fun form(supervisor: SshHostSupervisor) = application {
  val host = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default + hostServices).also { it.answerPasswordChangeDialogs() } }
  Window(onCloseRequest = ::exitApplication, title = "SSH connection") {
    val fields = remember { List(5) { TextInputModel() } }
    var job by remember { mutableStateOf<Job?>(null) }
    var statusLine by remember { mutableStateOf("") }
    Column {
      NoriaContext().SshForm(fields[0], fields[1], fields[2], fields[3], fields[4])
      Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        BasicText(if (job == null) "Connect" else "Disconnect", Modifier.border(1.dp, Color.Gray).clickable {
          job?.cancel() ?: run {
            val (hostName, port, name, user, key) = fields.map { field -> field.state.value.text.trim().ifEmpty { null } }
            val request = OpenSshRequest(SshConnectionArguments(hostName.orEmpty(), port?.toIntOrNull(), name, user, key))
            val status = MutableStateFlow<HostConnectionStatus>(HostConnectionStatus.Connecting)
            job = host.launch {
              val shown = launch { status.collect { statusLine = it.toString() } }
              try {
                supervisor.run(rpc(request), status) { _, endpoints ->
                  shown.cancel()
                  statusLine = "Connected, remote FSD at ${endpoints.address}"
                  awaitCancellation()
                }
              }
              catch (e: Exception) {
                statusLine = "Connection failed: ${e.message ?: e}"
              }
              finally {
                shown.cancel()
                job = null
              }
            }
          }
        }.padding(8.dp))
        BasicText(statusLine)
      }
    }
  }
}

fun main(args: Array<String>) {
  EntityStore.registered(PasswordChangeRequestDialogGeneratedRegistrar)
  val supervisor = SshHostSupervisor(ConsolePasswordPrompt, Integer.getInteger("remote.fsd.port", 9900))
  when (args.firstOrNull()) {
    "connect" if args.size in 2..3 -> connect(supervisor, args[1], args.getOrNull(2))
    "form" -> form(supervisor)
    else -> {
      System.err.println("Usage: connect [user@]host[:port] [identity file] | form")
      exitProcess(2)
    }
  }
  exitProcess(0)
}
