/*
 * Decides for each project root whether to watch it for prettier, and if so starts a
 * RootEntityWatch in a new coroutine; invoke returns without waiting for that watch.
 */
package fleet.plugins.prettier.workspace

import fleet.api.HostId
import fleet.api.WatchApi
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class ProjectRootWatchStarter(
  private val producerScope: ProducerScope<PrettierFactory.Command>,
  private val watchApi: WatchApi,
  private val workspaceHostId: HostId,
) {

  operator fun invoke(scope: CoroutineScope, root: SharedProjectRootEntity) {
    prettierLogger.debug { "Looking at root ${root.id} with address ${root.fileAddress}" }
    // Roots that fail PrettierFactory's isWorthWatching check get no watch and so produce no
    // commands.
    if (with(PrettierFactory) { root.isWorthWatching() }) {
      prettierLogger.debug { "Watching the root ${root.id}, by address ${root.fileAddress}" }
      // Because it is launched in producerScope, each watch is a child of the command producer and
      // is cancelled along with it.
      producerScope.launch {
        RootEntityWatch(root, watchApi, workspaceHostId, producerScope)()
      }
    }
  }
}
