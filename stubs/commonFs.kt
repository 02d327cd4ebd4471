// Stand-in for the host editor's shared file system entities (…common.fs).
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity

interface SharedProjectRootEntity : Entity {
  var path: String
}
