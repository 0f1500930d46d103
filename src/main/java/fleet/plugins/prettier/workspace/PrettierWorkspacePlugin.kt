/*
 * Registers the prettier workspace plugin under its companion key and, on load, hands the
 * contribution and plugin scopes to prettierWorker.
 */
package fleet.plugins.prettier.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class PrettierWorkspacePlugin : Plugin<Unit> {
  companion object : Plugin.Key<Unit>

  override val key: Plugin.Key<Unit> = PrettierWorkspacePlugin

  override fun ContributionScope.load(pluginScope: PluginScope) {
    prettierWorker(this, pluginScope)
  }
}
