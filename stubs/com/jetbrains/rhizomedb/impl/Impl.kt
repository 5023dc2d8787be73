// Stand-in for the host editor's API (com.jetbrains.rhizomedb.impl): schema registration of the in-memory entity store.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.layout.DialogEntity
import fleet.frontend.layout.LayoutEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

class Attribute(private val id: Long) {
  fun toLong(): Long = id
}

/** Attribute flags; this store keeps them without acting on them. */
class RTSchemaConstructor(vararg flags: Boolean)

/** The attributes known so far, each under every property bound to it. The host's own ones exist from the start. */
class SchemaBuilder {
  internal val attributes = HashMap<KProperty<*>, Attribute>()

  init {
    listOf(LayoutEntity::focusCounter, LayoutEntity::parent, LayoutEntity::useCounter,
           DialogEntity::closeOn, DialogEntity::defaultAction, DialogEntity::focusPolicy).forEach {
      RTdeclareAttribute(this, it, "fleet.frontend.layout/${it.name}", RTSchemaConstructor())
    }
  }
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

/** The store keeps no type hierarchy: an entity's attributes are all bound to its own properties. */
fun RTsuperclass(builder: SchemaBuilder, type: KClass<*>) {
}

fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Attribute? = builder.attributes[property]

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Attribute, property: KProperty<*>) {
  builder.attributes[property] = attribute
}

fun RTdeclareAttribute(builder: SchemaBuilder, property: KProperty<*>, ident: String, schema: RTSchemaConstructor) {
  builder.attributes[property] = Attribute(builder.attributes.size + 1L)
}
