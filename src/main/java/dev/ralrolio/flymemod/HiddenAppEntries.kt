/*
 * Builds entries in the given package order, reusing earlier entries and creating only the missing
 * ones.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal fun hiddenAppEntries(
    ordered: List<String>,
    previous: Map<String, HiddenAppEntry>,
    context: Context,
): List<HiddenAppEntry> = ordered.map { packageName -> previous[packageName] ?: appEntry(context, packageName) }
