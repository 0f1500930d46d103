/*
 * Forwards each value of a root's prettier flow as a ProjectRootUpdated command. A null address is
 * forwarded as is, and because send can suspend, a full channel slows the flow.
 */
package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectRootUpdateCollector(
  private val producerScope: ProducerScope<PrettierFactory.Command>,
) : FlowCollector<Pair<ProjectRootId, FileAddress?>> {

  override suspend fun emit(value: Pair<ProjectRootId, FileAddress?>) {
    val (rootId, prettier) = value
    prettierLogger.debug { "Root $rootId has prettier with address $prettier" }
    producerScope.send(PrettierFactory.Command.ProjectRootUpdated(rootId, prettier))
  }
}
