/*
 * Entity class whose installer and type properties read and write database values through the
 * attribute ids held by the schema passed in.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.plugins.runDestination.workspace.api.RunDestinationInstaller
import fleet.protocol.run.TaskType

class RunDestinationInstallerEntityGeneratedImpl(
    eid: Int,
    initialized: Boolean,
    val entitySchema: RunDestinationInstallerEntityGeneratedSchema,
) : BaseEntity(eid, RunDestinationInstallerEntity::class, initialized), RunDestinationInstallerEntity {
    override var installer: RunDestinationInstaller
        get() {
            // The value read is cast to the declared type, so a stored value of another type
            // throws ClassCastException.
            return RTget(this, entitySchema.installerAttr) as RunDestinationInstaller
        }
        set(_value) {
            RTset(this, entitySchema.installerAttr, _value)
        }

    override var type: TaskType
        get() {
            return RTget(this, entitySchema.typeAttr) as TaskType
        }
        set(_value) {
            RTset(this, entitySchema.typeAttr, _value)
        }
}
