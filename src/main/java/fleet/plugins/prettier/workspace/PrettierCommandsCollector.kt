/*
 * Turns the shared project roots known to the kernel into prettier watches, whose PrettierFactory
 * commands are sent into the given producer scope's channel.
 */
package fleet.plugins.prettier.workspace

import fleet.api.HostId
import fleet.api.WatchApi
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import kotlinx.coroutines.channels.ProducerScope

internal class PrettierCommandsCollector(
  private val watchApi: WatchApi,
  private val workspaceHostId: HostId,
) {

  suspend operator fun invoke(producerScope: ProducerScope<PrettierFactory.Command>) {
    prettierLogger.debug { "Started combining the ProjectRoots - Prettiers" }
    // The block runs for each SharedProjectRootEntity the query yields, and it returns at once
    // because starting a watch only launches a coroutine.
    each(SharedProjectRootEntity).collect { root ->
      ProjectRootWatchStarter(producerScope, watchApi, workspaceHostId)(this, root)
    }
  }
}
