/*
 * Wraps a system setting as a settings item keyed "system/" plus its name.
 */
package dev.ralrolio.flymemod

internal data class SystemItem(val setting: SystemSetting) : SettingsItem {
    override val key = "system/${setting.name}"
}
