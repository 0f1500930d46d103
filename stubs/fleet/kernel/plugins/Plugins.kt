// Stand-in for the editor host's API: plug-ins, their contributions and workers.
package fleet.kernel.plugins

import fleet.kernel.ChangeScope
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

class ContributionScope {
  internal val workers = mutableMapOf<String, suspend CoroutineScope.() -> Unit>()
}

class PluginScope {
  fun contribute(changeScope: ChangeScope, body: ChangeScope.() -> Unit) = changeScope.body()
}

fun worker(contributionScope: ContributionScope, name: String, body: suspend CoroutineScope.() -> Unit) {
  contributionScope.workers[name] = body
}

/** The host's part: loads the plug-in, then runs its workers until the job returned is cancelled. */
fun CoroutineScope.loadPlugin(plugin: Plugin<*>): Job {
  val contributions = ContributionScope()
  with(plugin) { contributions.load(PluginScope()) }
  return launch { contributions.workers.forEach { (name, body) -> launch(CoroutineName(name), block = body) } }
}
