// Stand-in for the host editor's entity store (…rhizomedb), not the host's own: entities live in Store.current.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.Store
import kotlin.reflect.KProperty1

interface Entity {
  val eid: Int
}

interface LegacyEntity : Entity

annotation class Unique

inline fun <reified E : Entity, V> lookupOne(property: KProperty1<E, V>, value: V): E? =
  Store.current.entities.filterIsInstance<E>().firstOrNull { property.get(it) == value }
