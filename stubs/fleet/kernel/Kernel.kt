// Stand-in for the editor host's API: a plain in-memory entity store.
package fleet.kernel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

object Kernel {
  val db = MutableStateFlow<Set<Any>>(emptySet())
}

interface EntityType<E>

class ChangeScope(internal val entities: MutableSet<Any>) : MutableSet<Any> by entities

inline fun <reified E> entities(): List<E> = Kernel.db.value.filterIsInstance<E>()

fun <T> change(body: ChangeScope.() -> T): T = synchronized(Kernel) {
  val scope = ChangeScope(LinkedHashSet(Kernel.db.value))
  scope.body().also { Kernel.db.value = scope.entities }
}

/** The first answer that is not null, asked again after every change; null once the timeout passes. */
suspend fun <T : Any> awaitEntities(timeout: Duration = Duration.INFINITE, answer: () -> T?): T? =
  withTimeoutOrNull(timeout) { Kernel.db.mapNotNull { answer() }.first() }

/** Runs the body until it ends or one of the entities leaves the store, which cancels it. */
suspend fun <T> withEntities(vararg entities: Any, body: suspend CoroutineScope.() -> T): T? = coroutineScope {
  val work = async { body() }
  val gone = launch { awaitEntities { entities.firstOrNull { it !in Kernel.db.value } }; work.cancel() }
  try {
    work.await()
  }
  catch (e: CancellationException) {
    ensureActive()
    null
  }
  finally {
    gone.cancel()
  }
}
