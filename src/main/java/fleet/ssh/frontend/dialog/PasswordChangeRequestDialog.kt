package fleet.ssh.frontend.dialog

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.RetractableEntity
import fleet.frontend.layout.ActionOwnerEntity
import fleet.frontend.layout.DialogEntity
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks the user for a new password on the server's [prompt]. The host shows it and completes
 * [deferred] with the new password, or with null when the user cancels.
 */
interface PasswordChangeRequestDialog : LegacyEntity, ActionOwnerEntity, RetractableEntity, DialogEntity {
  val prompt: String
  val deferred: CompletableDeferred<String?>
}
