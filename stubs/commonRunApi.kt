// Stand-in for the host editor's run configurations (…common.run.api).
package fleet.common.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Store
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.TaskType
import java.nio.file.Path

interface RunConfigEntity : Entity {
  var type: TaskType
  var name: String
}

interface ProvidedRunConfigEntity : RunConfigEntity {
  var sharedProjectRootEntity: SharedProjectRootEntity
}

interface RunTaskConfigEntity : RunConfigEntity {
  var sharedProjectRootEntity: SharedProjectRootEntity
}

/** A run config defined by a document in [folder]. */
interface DocumentBasedRunConfigEntity : RunConfigEntity {
  var folder: String
}

fun findProjectDirectory(config: DocumentBasedRunConfigEntity): String = config.folder

/** The deepest known project root whose path holds [folder], or null when none does. */
fun guessLocation(type: TaskType, folder: String): SharedProjectRootEntity? =
  Store.current.entities.filterIsInstance<SharedProjectRootEntity>()
    .filter { Path.of(folder).startsWith(it.path) }
    .maxByOrNull { it.path.length }
