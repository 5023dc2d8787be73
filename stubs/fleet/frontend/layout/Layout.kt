// Stand-in for the host editor's API (fleet.frontend.layout): the entity types of its windows and dialogs.
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity

interface LayoutEntity : Entity {
  val focusCounter: Long?
  val parent: LayoutEntity?
  val useCounter: Long?
}

interface DialogEntity : LayoutEntity {
  val closeOn: Set<String>?
  val defaultAction: String?
  val focusPolicy: String?
}

interface ActionOwnerEntity : Entity

interface WindowEntity : LayoutEntity
