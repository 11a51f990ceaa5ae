/*
 * Describes an integer slider setting: its range, its unit-based label and its step grid.
 */
package dev.ralrolio.flymemod

import kotlin.math.roundToInt

data class SliderSpec(
    val key: String,
    val default: Int,
    val min: Int,
    val max: Int,
    val unit: String = "dp",
    val dividerOnlyWhenExpanded: Boolean = false,
    val format: (Int) -> String = { "$it$unit" },
    val step: Int = 1,
    val preserveStoredValue: Boolean = false,
) {
    // Clamps, then rounds to the nearest step from min; with min 0, max 13, step 5: 12→10, and
    // 13→15→13.
    fun snap(value: Int): Int = (min + ((value.coerceIn(min, max) - min).toFloat() / step).roundToInt() * step)
        .coerceIn(min, max)
}
