/*
 * Entity class whose provider and type properties read and write database values through attribute
 * ids from the given schema.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.plugins.runDestination.workspace.api.RunDestinationProvider
import fleet.protocol.run.TaskType

class RunDestinationProviderEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: RunDestinationProviderEntityGeneratedSchema,
) : BaseEntity(eid, RunDestinationProviderEntity::class, initialized), RunDestinationProviderEntity {
    override var provider: RunDestinationProvider
        get() {
            // The value read is cast to the declared type, so a stored value of another type
            // throws ClassCastException.
            return RTget(this, entitySchema.providerAttr) as RunDestinationProvider
        }
        set(_value) {
            RTset(this, entitySchema.providerAttr, _value)
        }

    override var type: TaskType
        get() {
            return RTget(this, entitySchema.typeAttr) as TaskType
        }
        set(_value) {
            RTset(this, entitySchema.typeAttr, _value)
        }
}
