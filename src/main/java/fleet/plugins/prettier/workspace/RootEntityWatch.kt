/*
 * Runs RootPrettierWatcher for one root inside withEntities(root), so the watcher's work happens
 * in the context that call sets up for that entity; invoke suspends until the watcher returns.
 */
package fleet.plugins.prettier.workspace

import fleet.api.HostId
import fleet.api.WatchApi
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.withEntities
import kotlinx.coroutines.channels.ProducerScope

internal class RootEntityWatch(
  private val root: SharedProjectRootEntity,
  private val watchApi: WatchApi,
  private val workspaceHostId: HostId,
  private val producerScope: ProducerScope<PrettierFactory.Command>,
) {

  suspend operator fun invoke() {
    withEntities(root) {
      RootPrettierWatcher(root, watchApi, workspaceHostId, producerScope)()
    }
  }
}
