// Stand-in for the host editor's kernel (…kernel): a change applies at once to the in-memory store,
// then counts as one revision for the live queries.
package fleet.kernel

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Store
import kotlin.reflect.KClass

open class ChangeScope internal constructor()

class SharedChangeScope internal constructor() : ChangeScope()

suspend fun <T> change(block: ChangeScope.() -> T): T = ChangeScope().block().also { Store.current.revision.value++ }

fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = SharedChangeScope().block()

fun <E : Entity> ChangeScope.newShared(type: KClass<E>, init: E.() -> Unit): E = Store.current.new(type, init)
