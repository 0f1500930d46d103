// Stand-in for the editor host's API: the workspace formatters, kept in the entity store.
package fleet.workspace.code.formatter

import fleet.api.ProjectRootId
import fleet.common.code.formatter.ProjectRootMatcher
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.ChangeScope
import fleet.kernel.entities

interface Formatter {
  /** The document's text formatted, or null. */
  suspend fun format(document: DocumentEntity, root: ProjectRootId): String?
}

data class WorkspaceFormatter(
  val id: String,
  val regex: Regex,
  val isDefault: Boolean,
  val formatter: Formatter,
  val projectRoots: ProjectRootMatcher?,
)

fun ChangeScope.registerWorkspaceFormatter(id: String, regex: Regex, isDefault: Boolean, formatter: Formatter,
                                           projectRoots: ProjectRootMatcher?) {
  add(WorkspaceFormatter(id, regex, isDefault, formatter, projectRoots))
}

fun ChangeScope.unregisterWorkspaceFormatter(id: String) {
  removeIf { it is WorkspaceFormatter && it.id == id }
}

private fun ChangeScope.update(id: String, change: (WorkspaceFormatter) -> WorkspaceFormatter) =
  filterIsInstance<WorkspaceFormatter>().filter { it.id == id }.forEach { remove(it); add(change(it)) }

fun ChangeScope.updateWorkspaceFormatterWithRegex(id: String, regex: Regex) = update(id) { it.copy(regex = regex) }

fun ChangeScope.updateWorkspaceFormatterWithProjectRoots(id: String, projectRoots: ProjectRootMatcher?) =
  update(id) { it.copy(projectRoots = projectRoots) }

/** The host's part: the formatting of the document by the formatter that covers it, or null when none does. */
fun formatterFor(document: DocumentEntity): (suspend () -> String?)? {
  val path = document.address.path.joinToString()
  val root = entities<SharedProjectRootEntity>().firstOrNull { path.startsWith(it.fileAddress.path.joinToString() + "/") }
             ?: return null
  val formatter = entities<WorkspaceFormatter>()
                    .firstOrNull { it.regex.matches(path) && it.projectRoots?.matches(root.id) == true } ?: return null
  return { formatter.formatter.format(document, root.id) }
}
