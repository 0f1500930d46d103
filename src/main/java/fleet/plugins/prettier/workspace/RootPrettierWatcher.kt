/*
 * Watches one root's prettier address through PrettierFactory's flow, sending an update command
 * for each emitted value and a gone command once the flow ends.
 */
package fleet.plugins.prettier.workspace

import fleet.api.HostId
import fleet.api.WatchApi
import fleet.common.fs.SharedProjectRootEntity
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.onCompletion

internal class RootPrettierWatcher(
  private val root: SharedProjectRootEntity,
  private val watchApi: WatchApi,
  private val workspaceHostId: HostId,
  private val producerScope: ProducerScope<PrettierFactory.Command>,
) {
  suspend operator fun invoke() {
    val rootId = root.id

    // Reports the root as gone once its prettier flow completes
    val gone = ProjectRootGoneHandler(producerScope, rootId)

    // Because onCompletion also fires on cancellation or failure, a cancelled watch still sends
    // ProjectRootIsGone; collect suspends here for as long as the flow keeps running.
    PrettierFactory.containsPrettierFlow(root, watchApi, workspaceHostId)
      .onCompletion(gone::invoke)
      .collect(
        ProjectRootUpdateCollector(producerScope)
      )
  }
}
