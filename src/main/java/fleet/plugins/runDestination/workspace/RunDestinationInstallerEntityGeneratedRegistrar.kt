/*
 * Registers the installer entity's schema. It names the supertypes and links each property to an
 * attribute the schema already has, if one exists. It then declares the installer and type
 * attributes and returns a factory that holds their ids. Both attributes are non-nullable, and
 * only type is unique.
 */
package fleet.plugins.runDestination.workspace

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass

public object RunDestinationInstallerEntityGeneratedRegistrar : SchemaRegistrar {
    public override
    fun SchemaBuilder.registerSchema(): EntityFactory {
        this.RTsuperclass(LegacyEntity::class)
        this.RTsuperclass(RunDestinationInstallerEntity::class)
        // Attach the properties to attributes that are already known to the schema
        this.RTfindAttribute(RunDestinationInstallerEntity::type)?.let { this.RTaddPropertyToAttribute(it, RunDestinationInstallerEntity::type) }
        this.RTfindAttribute(RunDestinationInstallerEntity::installer)?.let { this.RTaddPropertyToAttribute(it, RunDestinationInstallerEntity::installer) }
        this.RTdeclareAttribute(
            RunDestinationInstallerEntity::installer, "fleet.plugins.runDestination.workspace.RunDestinationInstallerEntity/installer", RTSchemaConstructor(
                cardinalityOne = false,
                cardinalityMany = false,
                isIndexing = false,
                isUnique = false,
                isNullable = false,
                isComponent = false,
                isHkeyComponent = true,
                isOwnerComponent = false,
            )
        )
        // Unlike installer, isUnique is true here, which matches the @Unique annotation on the
        // interface's type property.
        this.RTdeclareAttribute(
            RunDestinationInstallerEntity::type, "fleet.plugins.runDestination.workspace.RunDestinationInstallerEntity/type", RTSchemaConstructor(
                cardinalityOne = false,
                cardinalityMany = false,
                isIndexing = false,
                isUnique = true,
                isNullable = false,
                isComponent = false,
                isHkeyComponent = true,
                isOwnerComponent = false,
            )
        )
        // The attributes are looked up again after they are declared, so the declarations must
        // come first; !! throws if either attribute is still unknown, and each id is widened to
        // Long for the schema.
        return RunDestinationInstallerEntityGeneratedSchema(
            RTfindAttribute(RunDestinationInstallerEntity::installer)!!.toLong(),
            RTfindAttribute(RunDestinationInstallerEntity::type)!!.toLong(),
        )
    }
}
