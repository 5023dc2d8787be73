/*
 * Adapts an optional receiver-style dialog lambda into a plain two-argument function; with no
 * lambda, calling it does nothing.
 */
package fleet.ssh.frontend.mina

import com.jetbrains.rhizomedb.ChangeScope

import fleet.frontend.auth.CredentialsCallback

internal class PasswordDialogBlock(private val dialogBlock: (ChangeScope.(CredentialsCallback) -> Unit)?) : (ChangeScope, CredentialsCallback) -> Unit {
  override fun invoke(changeScope: ChangeScope, passwordCallback: CredentialsCallback) {
    dialogBlock?.invoke(changeScope, passwordCallback)
  }
}
