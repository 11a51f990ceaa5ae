/*
 * A settings item that ties a key to one folder path.
 */
package dev.ralrolio.flymemod

data class FolderBlockItem(override val key: String, val folder: String) : SettingsItem
