// Stand-in for the host editor's live queries (…kernel.rete): each query is evaluated again in full
// after every change to the in-memory store.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** A query's matches: each item with the entity it was found from. */
class Query<T>(val matches: () -> List<Pair<Entity, T>>)

inline fun <reified T : Entity> each(): Query<T> = Query { Store.current.entities.filterIsInstance<T>().map { it to it } }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?): Query<R> =
  Query { matches().mapNotNull { (entity, item) -> transform(item)?.let { entity to it } } }

/** Runs [body] once for each distinct match while the query yields it, and cancels it when the match leaves. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val running = HashMap<Pair<Entity, T>, Job>()
  Store.current.revision.collect {
    val now = matches().toSet()
    (running.keys - now).forEach { running.remove(it)?.cancel() }
    now.forEach { match -> running.getOrPut(match) { launch { body(match.second) } } }
  }
}
