/*
 * Keeps the workspace's Prettier formatter in step with the plugin settings. The worker combines
 * the mode setting with a cleaned-up binary path, and every new pair restarts the setup: the old
 * formatter is unregistered and getFormatterForMode is asked for a new one. A returned formatter
 * is registered with a regex built from the glob setting and with its project-roots matcher. Two
 * child coroutines then push later glob and matcher changes into that same registration.
 * querySettingValue reads one setting as its last queried value.
 */
package fleet.plugins.prettier.workspace

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.currentWorkspaceOrDie
import fleet.common.settings.SettingsKey
import fleet.common.settings.queryAllSettingsKey
import fleet.common.waitForCurrentWorkspace
import fleet.common.fs.globToRegex
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.plugins.prettier.common.PrettierSettings
import fleet.util.async.throttleLatest
import fleet.workspace.code.formatter.registerWorkspaceFormatter
import fleet.workspace.code.formatter.unregisterWorkspaceFormatter
import fleet.workspace.code.formatter.updateWorkspaceFormatterWithProjectRoots
import fleet.workspace.code.formatter.updateWorkspaceFormatterWithRegex
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

private const val PRETTIER_FORMATTER_ID = "prettier"

internal fun prettierWorker(contributionScope: ContributionScope,
                           pluginScope: PluginScope) = worker(contributionScope, "prettier mode and glob watcher") {
  waitForCurrentWorkspace()
  val modeSettingFlow = query { querySettingValue(PrettierSettings.modeSetting) }
    .asValuesFlow()
  // Only spaces are trimmed, so "  /opt/prettier " becomes "/opt/prettier". Repeated values are
  // dropped, and throttling keeps the latest value of a burst within 500 ms.
  val prettierBinarySettingFlow = query { querySettingValue(PrettierSettings.specificBinarySetting) }
    .asValuesFlow()
    .map { it.dropLastWhile { c -> c == ' ' }.dropWhile { c -> c == ' ' } }
    .distinctUntilChanged()
    .throttleLatest(500.toDuration(DurationUnit.MILLISECONDS))

  // collectLatest cancels the previous pair's coroutineScope when a new pair arrives, which also
  // ends its two watchers and its delay.
  combine(modeSettingFlow, prettierBinarySettingFlow) { mode, binaryPathStr -> mode to binaryPathStr }.collectLatest { (mode, binaryPathStr) ->
    coroutineScope {
      change {
        // Unregistering comes first, so the Disabled mode or a null formatter leaves no Prettier
        // formatter registered.
        unregisterWorkspaceFormatter(PRETTIER_FORMATTER_ID)
      }

      prettierLogger.debug {
        "Mode has changed to $mode, latest path to binary is set to `$binaryPathStr`"
      }

      // This scope is passed in as modeScope, so whatever the factory starts in it is cancelled on
      // the next settings change.
      getFormatterForMode(mode, binaryPathStr, this)?.let { formatterInfo ->
        val currentGlob = querySettingValue(PrettierSettings.globSetting)
        val regex = globToRegex(currentGlob)
        change {
          pluginScope.contribute(this) {
            registerWorkspaceFormatter(PRETTIER_FORMATTER_ID, regex, false, formatterInfo.formatter,
                                       formatterInfo.projectRootsMatcher.value)
          }
        }
        // Both watchers update the registration only by PRETTIER_FORMATTER_ID, so it must have
        // been registered just above.
        launch {
          query { querySettingValue(PrettierSettings.globSetting) }.collect { newGlob ->
            val newRegex = globToRegex(newGlob)
            change {
              prettierLogger.debug { "Updated the glob value with `$newGlob`, parsed into $newRegex" }
              updateWorkspaceFormatterWithRegex(PRETTIER_FORMATTER_ID, newRegex)
            }
          }
        }
        launch {
          formatterInfo.projectRootsMatcher.collect { projectRootMatcher ->
            change {
              prettierLogger.debug { "Updated the projectRoots matcher to $projectRootMatcher" }
              updateWorkspaceFormatterWithProjectRoots(PRETTIER_FORMATTER_ID, projectRootMatcher)
            }
          }
        }
      }
      // keep this scope alive until the next settings change cancels it
      delay(Long.MAX_VALUE)
    }
  }
}

suspend fun getFormatterForMode(mode: PrettierSettings.Mode,
                                binaryPathStr: String,
                                modeScope: CoroutineScope): FormatterInfo? = when (mode) {
  PrettierSettings.Mode.Disabled -> null
  PrettierSettings.Mode.Auto -> PrettierFactory.anyLocalFormatter(modeScope)
  // A path that is empty after trimming yields null, so the Enabled mode without a path registers
  // nothing.
  PrettierSettings.Mode.Enabled -> binaryPathStr.takeIf { it.isNotEmpty() }
    ?.let { path ->
      FileAddress(currentWorkspaceOrDie().workspaceHostId, ProtocolPath.of(path))
    }
    ?.let { PrettierFactory.formatterBySpecificPath(it) }
}

private fun <T> querySettingValue(key: SettingsKey<T>): T {
  // last() throws NoSuchElementException if the query yields no values for the key.
  return queryAllSettingsKey(key).last()
}
