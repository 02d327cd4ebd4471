// Stand-in for the host editor's plug-in loader (…kernel.plugins): loads plug-ins into one in-memory store.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Store
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

object PluginScope

annotation class ContributionPoint

class ContributionScope internal constructor(internal val scope: CoroutineScope) {
  fun <E : Entity> new(type: KClass<E>, init: E.() -> Unit): E = Store.current.new(type, init)
}

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  scope.launch(CoroutineName(name), block = body)
}

/** The host's start: a new store whose workers run in [scope], with [plugins] loaded into it. */
fun loadPlugins(scope: CoroutineScope, vararg plugins: Plugin<*>) {
  Store.current = Store()
  plugins.forEach { with(it) { ContributionScope(scope).load(PluginScope) } }
}
