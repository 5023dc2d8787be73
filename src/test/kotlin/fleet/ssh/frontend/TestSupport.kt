package fleet.ssh.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.ProcessCommand
import fleet.dock.api.KeychainKey
import fleet.frontend.auth.AuthHelper
import fleet.frontend.auth.CredentialsCallback
import fleet.frontend.layout.WindowEntity
import fleet.frontend.notifications.Notification
import fleet.frontend.notifications.Notifications
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.RejectAllPublickeyAuthenticator
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** A fresh home folder with the given `.ssh` files (mode 600), set as `user.home`. */
fun testHome(vararg files: Pair<String, String>): Path {
  val home = Files.createTempDirectory("home")
  val ssh = home.resolve(".ssh").createDirectories()
  files.forEach { (name, text) ->
    ssh.resolve(name).apply { writeText(text.trimIndent()) }.let { Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rw-------")) }
  }
  System.setProperty("user.home", home.toString())
  return home
}

/** The first notification whose text names [subject], once it is shown. */
suspend fun awaitNotification(subject: String): Notification =
  withTimeout(5000) { Notifications.shown.first { shown -> shown.any { subject in it.text } } }.first { subject in it.text }

/** An SSH server on loopback that forwards ports and takes the given password and authorized keys. */
fun sshServer(passwordAuthenticator: PasswordAuthenticator, authorizedKeys: Path? = null): SshServer = SshServer.setUpDefaultServer().apply {
  host = "127.0.0.1"
  port = 0
  keyPairProvider = SimpleGeneratorHostKeyProvider()
  this.passwordAuthenticator = passwordAuthenticator
  publickeyAuthenticator = authorizedKeys?.let(::AuthorizedKeysAuthenticator) ?: RejectAllPublickeyAuthenticator.INSTANCE
  forwardingFilter = AcceptAllForwardingFilter.INSTANCE
  start()
}

/** The host's password prompt as a user answers it: with [answer], or with a cancel when it is null. */
class AnsweringAuthHelper(private val answer: String?) : AuthHelper {
  var asked = 0

  override suspend fun getPassword(
    keychainKey: KeychainKey, responseChannel: Channel<String>, controlChannel: Channel<ProcessCommand>, allowEmpty: Boolean,
    showRejects: Boolean, window: WindowEntity?, dialogBlock: (ChangeScope, CredentialsCallback) -> Unit,
  ) {
    asked++
    if (answer == null) controlChannel.send(ProcessCommand.Kill) else responseChannel.send(answer)
  }
}
