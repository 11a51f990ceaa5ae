/*
 * Bundles a package, a name and a nullable icon bitmap as one value.
 */
package dev.ralrolio.flymemod

import android.graphics.Bitmap

internal data class HiddenAppEntry(
    val pkg: String,
    val name: String,
    val icon: Bitmap?,
)
