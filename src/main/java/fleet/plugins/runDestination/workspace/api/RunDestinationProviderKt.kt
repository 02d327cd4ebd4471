/*
 * Registers a RunDestinationProvider for a task type by creating a RunDestinationProviderEntity
 * that holds both.
 */
@file:JvmName("RunDestinationProviderKt")

package fleet.plugins.runDestination.workspace.api

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.runDestination.workspace.RunDestinationProviderEntity
import fleet.protocol.run.TaskType

@ContributionPoint
public fun ContributionScope.runDestinationProvider(type: TaskType, provider: RunDestinationProvider): Unit {
  // Each call adds a separate entity.
  new(RunDestinationProviderEntity::class) {
    this.type = type
    this.provider = provider
  }
}
