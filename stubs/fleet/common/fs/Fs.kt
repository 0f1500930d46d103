// Stand-in for the editor host's API: project roots, services and globs.
package fleet.common.fs

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.ExecService
import fleet.common.WatchService
import fleet.common.currentWorkspaceOrDie
import fleet.common.topology.Host
import fleet.kernel.EntityType
import fleet.kernel.change
import java.io.File
import kotlin.reflect.KClass

class SharedProjectRootEntity(
  val id: ProjectRootId,
  val fileAddress: FileAddress,
  val configurators: List<String>,
  val tag: Tag,
) {
  class Tag(val label: String)

  companion object : EntityType<SharedProjectRootEntity>
}

/** The host's part: adds a folder of this machine to the workspace as a project root. */
fun addProjectRoot(folder: File, configurators: List<String> = listOf("npm"), tag: String = "project") = change {
  val path = folder.absolutePath
  SharedProjectRootEntity(ProjectRootId(path), FileAddress(currentWorkspaceOrDie().workspaceHostId, ProtocolPath.of(path)),
                          configurators, SharedProjectRootEntity.Tag(tag)).also { add(it) }
}

fun <T : Any> service(hostId: HostId, kind: KClass<T>): T? =
  listOf(ExecService, WatchService).filterIsInstance(kind.java).firstOrNull()?.takeIf { Host.lookup(hostId) != null }

/** `**` matches across folders, `*` and `?` within one, `{a,b}` either; anything else stands for itself. */
fun globToRegex(glob: String): Regex {
  var braces = 0
  return Regex(Regex("""\*\*/|\*\*|\*|\?|[{},]|[^*?{},]+""").findAll(glob).joinToString("") {
    when {
      it.value == "**/" -> "(?:.*/)?"
      it.value == "**" -> ".*"
      it.value == "*" -> "[^/]*"
      it.value == "?" -> "[^/]"
      it.value == "{" -> "(?:".also { braces++ }
      it.value == "}" && braces > 0 -> ")".also { braces-- }
      it.value == "," && braces > 0 -> "|"
      else -> Regex.escape(it.value)
    }
  })
}
