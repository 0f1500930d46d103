/*
 * Serves as an onCompletion action whose signature fits a bound reference. It ignores both
 * arguments and sends ProjectRootIsGone for its root whatever ended the flow.
 */
package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.ProjectRootId
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectRootGoneHandler(
  private val producerScope: ProducerScope<PrettierFactory.Command>,
  private val rootId: ProjectRootId,
) {

  suspend operator fun invoke(collector: FlowCollector<Pair<ProjectRootId, FileAddress?>>, cause: Throwable?) {
    prettierLogger.debug { "root $rootId is gone" }
    producerScope.send(PrettierFactory.Command.ProjectRootIsGone(rootId))
  }
}
