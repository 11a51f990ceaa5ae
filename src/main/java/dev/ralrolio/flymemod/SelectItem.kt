/*
 * Settings choice whose labelled options map to stored ints, indices by default.
 */
package dev.ralrolio.flymemod

data class SelectItem(
    override val key: String,
    val title: String,
    val options: List<String>,
    val values: List<Int> = options.indices.toList(),
    val defaultValue: Int = values.first()
) : SettingsItem
