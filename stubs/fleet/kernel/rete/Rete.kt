// Stand-in for the editor host's API: queries over the entity store, asked again after every change.
package fleet.kernel.rete

import fleet.kernel.EntityType
import fleet.kernel.Kernel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

class Query<T>(internal val matches: () -> Set<T>)

fun <T> query(value: () -> T) = Query { setOf(value()) }

@Suppress("unused")
inline fun <reified E : Any> each(type: EntityType<E>) = Query { Kernel.db.value.filterIsInstance<E>().toSet() }

private fun <T> Query<T>.matchesFlow() = Kernel.db.map { matches() }.distinctUntilChanged()

fun <T> Query<T>.asValuesFlow(): Flow<T> = matchesFlow().transform { it.forEach { value -> emit(value) } }

/** Runs the body once per match, in a scope that is cancelled when that match goes. */
suspend fun <T> Query<T>.collect(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val running = HashMap<T, Job>()
  matchesFlow().collect { matches ->
    running.keys.filter { it !in matches }.forEach { running.remove(it)?.cancel() }
    matches.filter { it !in running }.forEach { match -> running[match] = launch { body(match) } }
  }
}
