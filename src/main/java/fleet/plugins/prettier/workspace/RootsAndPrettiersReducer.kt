/*
 * Folds each command into a new per-root map of prettier binaries: a removed root or an update
 * without a binary drops the entry, and an update with a binary sets it.
 */
package fleet.plugins.prettier.workspace

/**
 * Pretty simple map-based reducer to keep track of prettier binary locations for each project root
 */
internal class RootsAndPrettiersReducer : suspend (PrettierFactory.RootsAndPrettiersState, PrettierFactory.Command) -> PrettierFactory.RootsAndPrettiersState {
  override suspend fun invoke(acc: PrettierFactory.RootsAndPrettiersState, command: PrettierFactory.Command): PrettierFactory.RootsAndPrettiersState {
    // Works on a copy so the incoming state stays unchanged and each call returns a fresh state.
    val mutableState = acc.rootsWithPrettier.toMutableMap()
    when (command) {
      is PrettierFactory.Command.ProjectRootIsGone -> mutableState.remove(command.rootId)
      is PrettierFactory.Command.ProjectRootUpdated -> if (command.prettierBinary != null) mutableState[command.rootId] = command.prettierBinary
                                                    else mutableState.remove(command.rootId)
    }
    return PrettierFactory.RootsAndPrettiersState(mutableState)
  }
}
