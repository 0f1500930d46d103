/*
 * Builds Prettier formatter info for the current workspace, either from one given prettier binary
 * or from whichever project roots have one on disk. A given binary is first checked by running
 * node on it with --version, and its matcher then covers all roots. The local variant folds
 * watch-driven commands into a map from root to binary and holds it as a StateFlow in the caller's
 * scope. The formatter reads binaries from that map, and the matcher is built from its keys. Both
 * variants need the host's Exec service and a node executable, and return null without them.
 */
package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.WatchApi
import fleet.api.exec.process
import fleet.api.exitCode
import fleet.api.readAllBytes
import fleet.common.ExecService
import fleet.common.WatchService
import fleet.common.code.formatter.ProjectRootMatcher
import fleet.common.currentWorkspaceOrDie
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.service
import fleet.common.topology.Host
import fleet.common.waitForCurrentWorkspace
import fleet.plugins.javascript.common.node.findNodeExecutable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlin.time.Duration.Companion.milliseconds

object PrettierFactory {
  /**
   * Only roots with a found binary are kept; a root that loses its binary is removed, never mapped
   * to null.
   */
  internal data class RootsAndPrettiersState(
    val rootsWithPrettier: Map<ProjectRootId, FileAddress> = mapOf(),
  )

  sealed class Command {
    /**
     * A null prettierBinary drops the root from the state, just as ProjectRootIsGone does.
     */
    data class ProjectRootUpdated(val rootId: ProjectRootId, val prettierBinary: FileAddress?) : Command()
    data class ProjectRootIsGone(val rootId: ProjectRootId) : Command()
  }

  suspend fun formatterBySpecificPath(prettierBinary: FileAddress): FormatterInfo? {
    val exec = service(currentWorkspaceOrDie().workspaceHostId, ExecService::class)

    val node = nodeJsBinary()
    // Both lookups finish before this check, so each missing piece gets its own error log.
    if (node == null || exec == null) {
      if (node == null) prettierLogger.error { "Can not find 'node' in the system" }
      if (exec == null) prettierLogger.error { "Can not find Exec service for current host" }
      return null
    }

    return when (prettierIsPresent(node, exec, prettierBinary)) {
      true -> {
        // This matcher never changes, so every root is routed to this one binary, and the lambda
        // below ignores the root id.
        val onlyOneMatcher = MutableStateFlow<ProjectRootMatcher?>(ProjectRootMatcher.All)
        FormatterInfo(PrettierFormatter(node) { prettierBinary }, onlyOneMatcher)
      }
      false -> {
        prettierLogger.warn { "Can not find the specifed prettier by path: $prettierBinary" }
        null
      }
    }
  }

  suspend fun anyLocalFormatter(livingScope: CoroutineScope): FormatterInfo? {
    // Lookups run in order, and the first missing one returns null before node is searched for.
    val exec = service(currentWorkspaceOrDie().workspaceHostId, ExecService::class) ?: run {
      prettierLogger.error { "Can not find Exec service for current host" }
      return null
    }
    val watch = service(currentWorkspaceOrDie().workspaceHostId, WatchService::class) ?: run {
      prettierLogger.error { "Can not find WatchApi service for current host" }
      return null
    }

    val node = nodeJsBinary() ?: run {
      prettierLogger.error { "Can not find 'node' in the system" }
      return null
    }
    val workspaceHostId = waitForCurrentWorkspace().workspaceHostId

    // The suspending stateIn keeps collecting in livingScope until that scope ends. It waits for
    // the first debounced state, so this call returns only after that state settles.
    val knownRootsAndPrettiersFlow = knownRootsAndPrettiers(workspaceHostId, watch)
      .onEach { state -> prettierLogger.debug { "Known roots with prettier: ${state.rootsWithPrettier}" } }
      .stateIn(livingScope)

    // The map is read on each call, so roots found later are picked up; an unknown root yields
    // null.
    val formatter = PrettierFormatter(node) { rootId -> knownRootsAndPrettiersFlow.value.rootsWithPrettier[rootId] }

    // distinctUntilChanged stops re-emitting when only a binary path changes but the root set
    // stays the same.
    val matchers = knownRootsAndPrettiersFlow.map { state -> ProjectRootMatcher.Roots(state.rootsWithPrettier.keys) }
      .distinctUntilChanged()
      .onEach { matcher -> prettierLogger.debug { "Prettier matcher updated: $matcher" } }
      .stateIn(livingScope)

    return FormatterInfo(formatter, matchers)
  }

  /**
   * The folded states are debounced by 300 ms, so a burst of root changes closer together than
   * that yields only the last map.
   */
  private suspend fun knownRootsAndPrettiers(workspaceHostId: HostId, watchApi: WatchApi): Flow<RootsAndPrettiersState> {
    val commandsFlow = channelFlow<Command> {
      PrettierCommandsCollector(watchApi, workspaceHostId)(this)
    }.buffer(128)

    // Folds root updates into the map of roots that have a prettier binary
    return commandsFlow.scan(RootsAndPrettiersState()) { state, command ->
      when (command) {
        is Command.ProjectRootUpdated -> {
          val prettierBinary = command.prettierBinary
          // For example, starting from {A→x}, Updated(B, y) gives {A→x, B→y}, then Updated(A,
          // null) gives {B→y}.
          if (prettierBinary != null) state.copy(rootsWithPrettier = state.rootsWithPrettier + (command.rootId to prettierBinary))
          else state.copy(rootsWithPrettier = state.rootsWithPrettier - command.rootId)
        }
        is Command.ProjectRootIsGone -> state.copy(rootsWithPrettier = state.rootsWithPrettier - command.rootId)
      }
    }
      .debounce(300.milliseconds)
  }

  private suspend fun nodeJsBinary(): ProtocolPath? {
    val ws = currentWorkspaceOrDie()
    // Returns null when the workspace host cannot be looked up.
    return Host.lookup(ws.workspaceHostId)?.let { workspaceAsHost ->
      findNodeExecutable(workspaceAsHost, null)
    }
  }

  internal fun containsPrettierFlow(
    projectRoot: SharedProjectRootEntity,
    watchApi: WatchApi,
    workspaceHostId: HostId,
  ): Flow<Pair<ProjectRootId, FileAddress?>> {
    val containsPrettierAddresses = flow(PrettierAddressesFlow(projectRoot, workspaceHostId, watchApi))

    // Repeated equal addresses are suppressed before each one is tagged with this root's id.
    return containsPrettierAddresses.distinctUntilChanged().map { address -> projectRoot.id to address }
  }

  /**
   * Skips roots with no configurators and roots whose tag label is text_index, path_index or
   * begins with git.
   */
  internal fun SharedProjectRootEntity.isWorthWatching(): Boolean {
    return configurators.isNotEmpty() &&
           tag.label != "text_index" &&
           tag.label != "path_index" &&
           !tag.label.startsWith("git")
  }

  private suspend fun prettierIsPresent(nodeJsBinary: ProtocolPath, exec: ExecService, prettierBinary: FileAddress): Boolean {
    val process = exec.process(nodeJsBinary.joinToString(), prettierBinary.path.joinToString(), "--version")
    try {
      val exitCode = process.waitFor().exitCode
      when (exitCode == 0) {
        true -> {
          if (prettierLogger.isDebugEnabled) {
            // stdout is read only when debug logging is on.
            val stdout = process.stdout.readAllBytes().let { String(it, Charsets.UTF_8) }
            prettierLogger.debug { "Prettier at path ${prettierBinary.path.joinToString()} is found, version is $stdout" }
          }
          return true
        }
        false -> {
          prettierLogger.warn { "Could not invoke prettier at path ${prettierBinary.path.joinToString()}" }
          return false
        }
      }
    }
    finally {
      // The process is destroyed on every exit, including when waitFor throws.
      process.destroy()
    }
  }
}
