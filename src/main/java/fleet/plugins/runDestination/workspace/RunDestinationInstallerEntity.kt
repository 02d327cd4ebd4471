/*
 * Database entity that links one task type, marked unique, to the installer for its run
 * destinations.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

import fleet.plugins.runDestination.workspace.api.RunDestinationInstaller
import fleet.protocol.run.TaskType

interface RunDestinationInstallerEntity : LegacyEntity {
    @Unique
    public var type: TaskType
    public var installer: RunDestinationInstaller
}
