// Stand-in for the editor host's API: which project roots a formatter covers.
package fleet.common.code.formatter

import fleet.api.ProjectRootId

sealed class ProjectRootMatcher {
  abstract fun matches(root: ProjectRootId): Boolean

  object All : ProjectRootMatcher() {
    override fun matches(root: ProjectRootId) = true
  }

  data class Roots(val ids: Set<ProjectRootId>) : ProjectRootMatcher() {
    override fun matches(root: ProjectRootId) = root in ids
  }
}
