// Stand-in for the editor host's API: settings, kept in the entity store.
package fleet.common.settings

import fleet.kernel.change
import fleet.kernel.entities

class SettingsKey<T>(val name: String, val default: T)

data class SettingValue(val key: SettingsKey<*>, val value: Any?)

/** The default first, then the value set, if any. */
@Suppress("UNCHECKED_CAST")
fun <T> queryAllSettingsKey(key: SettingsKey<T>): List<T> =
  listOf(key.default) + entities<SettingValue>().filter { it.key == key }.map { it.value as T }

/** The host's part: sets a setting. */
fun <T> setSetting(key: SettingsKey<T>, value: T) = change {
  removeIf { it is SettingValue && it.key == key }
  add(SettingValue(key, value))
}
