// Stand-in for the host editor's API (fleet.frontend.auth): its password prompt, a sign-in service that the host hands in.
package fleet.frontend.auth

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.ProcessCommand
import fleet.dock.api.KeychainKey
import fleet.frontend.layout.WindowEntity
import kotlinx.coroutines.channels.Channel

/** What a password dialog calls back with the user's answer. */
interface CredentialsCallback

/** Asks the user for a password: the answer goes into [responseChannel]; a cancel sends a command into [controlChannel]. */
interface AuthHelper {
  suspend fun getPassword(
    keychainKey: KeychainKey,
    responseChannel: Channel<String>,
    controlChannel: Channel<ProcessCommand>,
    allowEmpty: Boolean,
    showRejects: Boolean,
    window: WindowEntity?,
    dialogBlock: (ChangeScope, CredentialsCallback) -> Unit,
  )
}
