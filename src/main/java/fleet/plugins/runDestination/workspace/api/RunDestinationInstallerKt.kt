@file:JvmName("RunDestinationInstallerKt")

package fleet.plugins.runDestination.workspace.api

import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.runDestination.workspace.RunDestinationInstallerEntity
import fleet.protocol.run.TaskType

/**
 * Provides an installer for the specified task type.
 */
@ContributionPoint
public fun ContributionScope.runDestinationInstaller(type: TaskType, installer: RunDestinationInstaller): Unit {
  // Each call creates a new entity; the store refuses a second one for a type that has one, as
  // type is unique.
  new(RunDestinationInstallerEntity::class) {
    this.type = type
    this.installer = installer
  }
}
