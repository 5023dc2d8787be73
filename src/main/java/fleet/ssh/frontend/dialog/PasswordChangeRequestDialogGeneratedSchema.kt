/*
 * Holds the attribute ids produced by the registrar and creates dialog entity instances from them.
 */
package fleet.ssh.frontend.dialog

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

class PasswordChangeRequestDialogGeneratedSchema(val focusCounterAttr: Long, val parentAttr: Long, val useCounterAttr: Long, val closeOnAttr: Long, val defaultActionAttr: Long, val focusPolicyAttr: Long, val deferredAttr: Long, val promptAttr: Long) : EntityFactory {
    /**
     * Every created instance receives this schema, so all of them share the same attribute ids.
     */
    override fun create(eid: Int, initialized: Boolean): Entity = PasswordChangeRequestDialogGeneratedImpl(eid, initialized, this)
}
