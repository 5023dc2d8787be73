// Stand-in for the host editor's API (com.jetbrains.rhizomedb): a plain in-memory entity store.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

interface RetractableEntity : Entity

/** Changes to the store, applied as they are made. */
class ChangeScope internal constructor() {
  /** Adds the entity that [create] makes for a fresh id. */
  fun <E : Entity> new(create: ChangeScope.(eid: Int) -> E): E =
    create(EntityStore.nextEid++).also { entity -> EntityStore.entitiesFlow.update { it + entity } }

  operator fun set(eid: Int, attribute: Long, value: Any?) {
    EntityStore.values.getOrPut(eid) { HashMap() }[attribute] = value
  }

  fun delete(entity: Entity) {
    EntityStore.values.remove(entity.eid)
    EntityStore.entitiesFlow.update { it - entity }
  }
}

object EntityStore {
  internal var nextEid = 1
  internal val values = HashMap<Int, HashMap<Long, Any?>>()
  internal val entitiesFlow = MutableStateFlow<List<Entity>>(emptyList())
  private val factories = HashMap<SchemaRegistrar, EntityFactory>()
  private val schema = SchemaBuilder()

  val entities: StateFlow<List<Entity>> get() = entitiesFlow

  fun <T> change(block: ChangeScope.() -> T): T = synchronized(this) { ChangeScope().block() }

  operator fun get(eid: Int, attribute: Long): Any? = synchronized(this) { values[eid]?.get(attribute) }

  /** Registers an entity type's schema once and gives the factory its registrar returned. */
  fun registered(registrar: SchemaRegistrar): EntityFactory = synchronized(this) {
    factories.getOrPut(registrar) { with(registrar) { schema.registerSchema() } }
  }
}
