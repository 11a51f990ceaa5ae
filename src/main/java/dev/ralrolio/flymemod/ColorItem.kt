/*
 * A switch setting whose colour, stored under colorKey, opens in a picker below it.
 */
package dev.ralrolio.flymemod

data class ColorItem(
    override val key: String,
    val title: String,
    val colorKey: String,
    val defaultColor: Int,
) : SettingsItem
