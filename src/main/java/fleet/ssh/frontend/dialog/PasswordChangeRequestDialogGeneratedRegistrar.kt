/*
 * Registers the password change request dialog entity with the rhizomedb schema builder and
 * returns a factory that carries its attribute ids. registerSchema records the supertypes first
 * and then binds any attributes that already exist to this type's properties. It then declares the
 * two attributes this type owns and looks up all eight attributes again to build the schema
 * object. The attributes inherited from LayoutEntity and DialogEntity must already be declared
 * when this runs, because the final lookups use non-null assertions.
 */
package fleet.ssh.frontend.dialog

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.frontend.layout.ActionOwnerEntity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.LayoutEntity

object PasswordChangeRequestDialogGeneratedRegistrar : SchemaRegistrar {
    override fun SchemaBuilder.registerSchema(): EntityFactory {
        // Supertypes are recorded one call at a time, ending with the dialog type itself.
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, ActionOwnerEntity::class)
        RTsuperclass(this, RetractableEntity::class)
        RTsuperclass(this, LegacyEntity::class)
        RTsuperclass(this, LayoutEntity::class)
        RTsuperclass(this, DialogEntity::class)
        RTsuperclass(this, PasswordChangeRequestDialog::class)
        // Bind already known attributes to this entity's properties
        RTfindAttribute(this, PasswordChangeRequestDialog::prompt)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::prompt) }
        RTfindAttribute(this, PasswordChangeRequestDialog::deferred)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::deferred) }
        // Inherited attributes are found through the declaring type's property and bound to this
        // dialog's matching property.
        RTfindAttribute(this, DialogEntity::closeOn)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::closeOn) }
        RTfindAttribute(this, DialogEntity::defaultAction)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::defaultAction) }
        RTfindAttribute(this, LayoutEntity::focusCounter)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::focusCounter) }
        RTfindAttribute(this, DialogEntity::focusPolicy)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::focusPolicy) }
        RTfindAttribute(this, LayoutEntity::parent)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::parent) }
        RTfindAttribute(this, LayoutEntity::useCounter)?.run { RTaddPropertyToAttribute(this@registerSchema, this, PasswordChangeRequestDialog::useCounter) }
        // The two declarations differ only in the seventh flag passed to RTSchemaConstructor.
        RTdeclareAttribute(this, PasswordChangeRequestDialog::deferred, "fleet.ssh.frontend.dialog.PasswordChangeRequestDialog/deferred", RTSchemaConstructor(false, false, false, false, false, false, true, false))
        RTdeclareAttribute(this, PasswordChangeRequestDialog::prompt, "fleet.ssh.frontend.dialog.PasswordChangeRequestDialog/prompt", RTSchemaConstructor(false, false, false, false, false, false, false, false))
        // The arguments are positional and must follow the parameter order of the schema class.
        // Any attribute not found at this point throws a NullPointerException.
        return PasswordChangeRequestDialogGeneratedSchema(
            RTfindAttribute(this, LayoutEntity::focusCounter)!!.toLong(),
            RTfindAttribute(this, LayoutEntity::parent)!!.toLong(),
            RTfindAttribute(this, LayoutEntity::useCounter)!!.toLong(),
            RTfindAttribute(this, DialogEntity::closeOn)!!.toLong(),
            RTfindAttribute(this, DialogEntity::defaultAction)!!.toLong(),
            RTfindAttribute(this, DialogEntity::focusPolicy)!!.toLong(),
            RTfindAttribute(this, PasswordChangeRequestDialog::deferred)!!.toLong(),
            RTfindAttribute(this, PasswordChangeRequestDialog::prompt)!!.toLong())
    }
}
