// Stand-in for the editor host's API: the workspace, on this machine, and its services.
package fleet.common

import fleet.api.HostId
import fleet.api.WatchApi
import fleet.kernel.awaitEntities
import fleet.kernel.change
import fleet.kernel.entities

object ExecService

object WatchService : WatchApi

class WorkspaceEntity(val workspaceHostId: HostId)

fun currentWorkspaceOrDie(): WorkspaceEntity = entities<WorkspaceEntity>().firstOrNull() ?: error("No workspace is open")

suspend fun waitForCurrentWorkspace(): WorkspaceEntity = awaitEntities { entities<WorkspaceEntity>().firstOrNull() }!!

/** The host's part: opens a new workspace on this machine, with no project roots and no settings set. */
fun openWorkspace(): WorkspaceEntity = change {
  clear()
  WorkspaceEntity(HostId("local")).also { add(it) }
}
