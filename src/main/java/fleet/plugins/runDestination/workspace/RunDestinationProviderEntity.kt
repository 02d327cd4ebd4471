/*
 * Database entity that links one task type, marked unique, to the provider of its run
 * destinations.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.Unique

import fleet.plugins.runDestination.workspace.api.RunDestinationProvider
import fleet.protocol.run.TaskType

interface RunDestinationProviderEntity : LegacyEntity {
    @Unique
    var type: TaskType
    var provider: RunDestinationProvider
}
