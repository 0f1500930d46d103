/*
 * Declares the keys for prettier's mode, binary path and file glob, each with the default the
 * worker falls back on.
 */
package fleet.plugins.prettier.common

import fleet.common.settings.SettingsKey

object PrettierSettings {
  enum class Mode { Disabled, Auto, Enabled }

  val modeSetting = SettingsKey("prettier.mode", Mode.Auto)
  val specificBinarySetting = SettingsKey("prettier.binary", "")
  val globSetting = SettingsKey("prettier.glob", "**/*.{js,jsx,mjs,cjs,ts,tsx,mts,cts,json,css,scss,less,html,vue,md,yaml,yml}")
}
