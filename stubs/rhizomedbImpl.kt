// Stand-in for the host editor's entity store internals (…rhizomedb.impl): one in-memory,
// single-threaded store, not the host's own.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.Proxy
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

abstract class BaseEntity(override val eid: Int, type: KClass<out Entity>, initialized: Boolean) : Entity

class RTSchemaConstructor(
  cardinalityOne: Boolean,
  cardinalityMany: Boolean,
  isIndexing: Boolean,
  val isUnique: Boolean,
  isNullable: Boolean,
  isComponent: Boolean,
  isHkeyComponent: Boolean,
  isOwnerComponent: Boolean,
)

open class SchemaBuilder {
  internal val attributes = HashMap<KProperty<*>, Int>()
  internal val uniqueAttributes = HashSet<Long>()
}

// The stand-in's queries match entities by their JVM type, so superclasses need no record.
fun SchemaBuilder.RTsuperclass(type: KClass<*>) {}

fun SchemaBuilder.RTfindAttribute(property: KProperty<*>): Int? = attributes[property]

fun SchemaBuilder.RTaddPropertyToAttribute(attribute: Int, property: KProperty<*>) {
  attributes[property] = attribute
}

fun SchemaBuilder.RTdeclareAttribute(property: KProperty<*>, name: String, schema: RTSchemaConstructor) {
  val attribute = attributes.getOrPut(property) { attributes.size + 1 }
  if (schema.isUnique) uniqueAttributes += attribute.toLong()
}

fun RTget(entity: Entity, attribute: Long): Any? = Store.current.values[entity.eid to attribute]

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  val store = Store.current
  check(attribute !in store.uniqueAttributes ||
        store.values.none { (key, held) -> key.second == attribute && key.first != entity.eid && held == value }) {
    "another entity already holds $value for a unique attribute"
  }
  store.values[entity.eid to attribute] = value
}

/** The store: its entities in creation order, their values by (eid, attribute), and a revision per change. */
class Store : SchemaBuilder() {
  val entities = mutableListOf<Entity>()
  internal val values = HashMap<Pair<Int, Any>, Any?>()
  val revision = MutableStateFlow(0)
  private val factories = HashMap<KClass<*>, EntityFactory?>()

  /** Builds a type with a generated registrar beside it through that registrar, any other through a proxy. */
  @Suppress("UNCHECKED_CAST")
  fun <E : Entity> new(type: KClass<E>, init: E.() -> Unit): E {
    val eid = entities.size + 1
    if (type !in factories) {
      factories[type] = runCatching { Class.forName(type.java.name + "GeneratedRegistrar") }.getOrNull()
        ?.let { with(it.getField("INSTANCE").get(null) as SchemaRegistrar) { registerSchema() } }
    }
    val factory = factories[type]
    val entity = (factory?.create(eid, false) ?: proxy(type.java, eid)) as E
    entity.init()
    entities += entity
    return entity
  }

  private fun proxy(type: Class<*>, eid: Int): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
    val property = method.name.drop(3).replaceFirstChar(Char::lowercaseChar)
    when (method.name) {
      "getEid", "hashCode" -> eid
      "equals" -> self === args[0]
      "toString" -> "${type.simpleName}#$eid"
      else -> if (method.name.startsWith("set")) values.put(eid to property, args[0]) else values[eid to property]
    }
  }

  companion object {
    lateinit var current: Store
  }
}
