/*
 * Asks the auth helper for a password over the given channels and writes the first response into
 * the caller's ref holder.
 */
package fleet.ssh.frontend.mina

import com.jetbrains.rhizomedb.ChangeScope

import fleet.api.ProcessCommand
import fleet.dock.api.KeychainKey
import fleet.frontend.auth.AuthHelper
import fleet.frontend.auth.CredentialsCallback
import fleet.frontend.layout.WindowEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.requestPassword(
  job: Job,
  helper: AuthHelper,
  keychainKey: KeychainKey,
  responseChannel: Channel<String>,
  controlChannel: Channel<ProcessCommand>,
  allowEmptyPassword: Boolean,
  window: WindowEntity?,
  dialogBlock: (ChangeScope.(CredentialsCallback) -> Unit)?,
  result: Ref.ObjectRef<String?>) {
  helper.getPassword(keychainKey,
                     responseChannel = responseChannel,
                     controlChannel = controlChannel,
                     allowEmpty = allowEmptyPassword,
                     showRejects = window != null && dialogBlock != null,
                     window = window,
                     dialogBlock = PasswordDialogBlock(dialogBlock))

  // Suspends until a password arrives; if the channel is closed first, for example by
  // AbortCollector, the result is null.
  result.element = responseChannel.receiveCatching().getOrNull()

}
