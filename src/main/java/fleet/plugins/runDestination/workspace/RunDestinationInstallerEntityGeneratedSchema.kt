/*
 * Holds the installer and type attribute ids and, as the entity factory, builds each entity bound
 * to this schema so its properties use these ids.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class RunDestinationInstallerEntityGeneratedSchema(
    public val installerAttr: Long,
    public val typeAttr: Long,
) : EntityFactory {
    override fun create(eid: Int, initialized: Boolean): Entity {
        return RunDestinationInstallerEntityGeneratedImpl(eid, initialized, this)
    }
}
