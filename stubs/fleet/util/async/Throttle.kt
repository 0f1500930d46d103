// Stand-in for the editor host's API: flow helpers.
package fleet.util.async

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.transform
import kotlin.time.Duration

/** The first value at once, then the latest at most once a period. */
fun <T> Flow<T>.throttleLatest(period: Duration): Flow<T> = conflate().transform {
  emit(it)
  delay(period)
}
