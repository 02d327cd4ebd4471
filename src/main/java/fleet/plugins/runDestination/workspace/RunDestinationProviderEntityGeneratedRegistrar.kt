/*
 * Builds the database schema for RunDestinationProviderEntity: it names two superclasses, links
 * the type and provider properties to any attributes already known, declares both attributes under
 * qualified string names, and wraps their ids in a RunDestinationProviderEntityGeneratedSchema
 * that creates entity instances.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object RunDestinationProviderEntityGeneratedRegistrar : SchemaRegistrar {
  public override fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(LegacyEntity::class)
    RTsuperclass(RunDestinationProviderEntity::class)
    // If the attribute is not known yet, the lookup yields null and the property stays unlinked.
    RTfindAttribute(RunDestinationProviderEntity::type)?.let { attr ->
      RTaddPropertyToAttribute(attr,
      RunDestinationProviderEntity::type)
    }
    RTfindAttribute(RunDestinationProviderEntity::provider)?.let { attr ->
      RTaddPropertyToAttribute(attr,
      RunDestinationProviderEntity::provider)
    }
    RTdeclareAttribute(
    RunDestinationProviderEntity::provider,
    "fleet.plugins.runDestination.workspace.RunDestinationProviderEntity/provider",
    RTSchemaConstructor(false, false, false, false, false, false, true, false))
    // Its flag list differs from provider's only in the fourth value.
    RTdeclareAttribute(
    RunDestinationProviderEntity::type,
    "fleet.plugins.runDestination.workspace.RunDestinationProviderEntity/type",
    RTSchemaConstructor(false, false, false, true, false, false, true, false))
    // These lookups depend on the declarations above, and !! throws if either returns null.
    return RunDestinationProviderEntityGeneratedSchema(providerAttr =
        RTfindAttribute(RunDestinationProviderEntity::provider)!!.toLong(), typeAttr =
        RTfindAttribute(RunDestinationProviderEntity::type)!!.toLong(),)
  }
}
