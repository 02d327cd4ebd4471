package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class RunDestinationProviderEntityGeneratedSchema(
  public val providerAttr: Long,
  public val typeAttr: Long,
) : EntityFactory {
  /**
   * Every call builds a new impl for the given id, passing this schema to it.
   */
  public override fun create(eid: Int, initialized: Boolean): Entity =
      RunDestinationProviderEntityGeneratedImpl(eid = eid, initialized = initialized, entitySchema =
      this)
}
