/*
 * Contract for settings entries, each of which exposes a string key.
 */
package dev.ralrolio.flymemod

interface SettingsItem {
    val key: String
}
