/*
 * Keeps destinations in RunDestinationsEntity records looked up by key: one per run config, under
 * its navigation key, for the available and selected sets; and one per task type for the last user
 * choice. Readers return null when no record exists. Writers in a SharedChangeScope create the
 * record on first write, so each key keeps a single record.
 */
package fleet.plugins.runDestination.common.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.lookupOne
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunConfigEntity
import fleet.kernel.SharedChangeScope
import fleet.kernel.newShared
import fleet.plugins.runDestination.protocol.RunDestination
import fleet.plugins.runDestination.protocol.RunDestinationContext
import fleet.protocol.run.TaskType

/**
 * The destinations kept under one key: a run config's navigation key, or a task type for the
 * destinations a user last chose for it.
 */
internal interface RunDestinationsEntity : Entity {
  /**
   * Matched with equals, so equal TaskType values share one record. A navigation-key string never
   * equals a TaskType.
   */
  var key: Any
  /**
   * Null means never set (or, for selected, cleared), which is distinct from an empty set.
   */
  var available: Set<RunDestination>?
  var selected: Set<RunDestination>?
}

private fun findDestinationsEntity(key: Any): RunDestinationsEntity? = lookupOne(RunDestinationsEntity::key, key)

private fun SharedChangeScope.destinationsEntity(key: Any): RunDestinationsEntity =
  findDestinationsEntity(key) ?: newShared(RunDestinationsEntity::class) { this.key = key }

public fun RunConfigEntity.findRunDestinationContext(projectRoot: SharedProjectRootEntity): RunDestinationContext =
  RunDestinationContext(type, projectRoot.path)

/**
 * For example, eid 3 gives "runDestinations/3".
 */
public fun getDestinationNavigationKey(runConfigEntity: RunConfigEntity): String = "runDestinations/${runConfigEntity.eid}"

public fun RunConfigEntity.findAvailableRunConfigDestinations(): Set<RunDestination>? =
  findDestinationsEntity(getDestinationNavigationKey(this))?.available

public fun SharedChangeScope.updateAvailableRunDestination(runConfigEntity: RunConfigEntity, destinations: List<RunDestination>) {
  // Replaces the whole set. toSet drops duplicates and keeps the first-seen order, so [a, b, a]
  // becomes {a, b}.
  destinationsEntity(getDestinationNavigationKey(runConfigEntity)).available = destinations.toSet()
}

public fun RunConfigEntity.findRunConfigDestinations(): Set<RunDestination>? =
  findDestinationsEntity(getDestinationNavigationKey(this))?.selected

/**
 * Sets the config's selection. Only a user's own choice ([byUser]) is also remembered for the
 * config's task type.
 */
public fun SharedChangeScope.selectDestination(runConfigEntity: RunConfigEntity, destinations: Collection<RunDestination>, byUser: Boolean) {
  destinationsEntity(getDestinationNavigationKey(runConfigEntity)).selected = destinations.toSet()
  // This record is what findTaskTypeDestinations returns for the type.
  if (byUser) destinationsEntity(runConfigEntity.type).selected = destinations.toSet()
}

public fun TaskType.findTaskTypeDestinations(): Set<RunDestination>? = findDestinationsEntity(this)?.selected

public fun SharedChangeScope.clearSelectedDestinations(runConfigEntity: RunConfigEntity) {
  // Clears only the config's record and leaves the task type's choice in place. When no record
  // exists, nothing is created.
  findDestinationsEntity(getDestinationNavigationKey(runConfigEntity))?.selected = null
}
