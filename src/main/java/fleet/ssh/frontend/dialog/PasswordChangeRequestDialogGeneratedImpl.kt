/*
 * Views one dialog entity by its eid. Each property reads the current value from the entity store
 * at call time, so nothing is cached and later changes show on the next read.
 */
package fleet.ssh.frontend.dialog

import com.jetbrains.rhizomedb.EntityStore
import fleet.frontend.layout.LayoutEntity
import kotlinx.coroutines.CompletableDeferred

/**
 * Reads each value from the entity store by the schema's attribute ids.
 */
@Suppress("UNCHECKED_CAST")
class PasswordChangeRequestDialogGeneratedImpl(
  override val eid: Int,
  initialized: Boolean,
  private val schema: PasswordChangeRequestDialogGeneratedSchema,
) : PasswordChangeRequestDialog {
  /**
   * The casts are unchecked: a value of another type, or a null for prompt or deferred, throws
   * when it is read, not when it is stored.
   */
  override val prompt: String get() = EntityStore[eid, schema.promptAttr] as String
  override val deferred: CompletableDeferred<String?> get() = EntityStore[eid, schema.deferredAttr] as CompletableDeferred<String?>
  override val closeOn: Set<String>? get() = EntityStore[eid, schema.closeOnAttr] as Set<String>?
  override val defaultAction: String? get() = EntityStore[eid, schema.defaultActionAttr] as String?
  override val focusPolicy: String? get() = EntityStore[eid, schema.focusPolicyAttr] as String?
  override val focusCounter: Long? get() = EntityStore[eid, schema.focusCounterAttr] as Long?
  override val parent: LayoutEntity? get() = EntityStore[eid, schema.parentAttr] as LayoutEntity?
  override val useCounter: Long? get() = EntityStore[eid, schema.useCounterAttr] as Long?
}
