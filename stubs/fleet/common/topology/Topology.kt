// Stand-in for the editor host's API: the hosts of the workspace, all of them this machine.
package fleet.common.topology

import fleet.api.FsApi
import fleet.api.HostId
import fleet.common.WorkspaceEntity
import fleet.kernel.entities

class Host(val id: HostId) {
  companion object {
    fun lookup(id: HostId): Host? = Host(id).takeIf { entities<WorkspaceEntity>().any { it.workspaceHostId == id } }
  }
}

class Filesystem(val fs: FsApi) {
  companion object {
    fun lookup(id: HostId): Filesystem? = Host.lookup(id)?.let { Filesystem(FsApi) }
  }
}
