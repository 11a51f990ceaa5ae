/*
 * Maps a saved package order to entries, reusing previous entries and building only unseen ones.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal fun resolveOrderedEntries(
    ordered: List<String>,
    previous: Map<String, HiddenAppEntry>,
    context: Context
): List<HiddenAppEntry> = ordered.map { packageName ->
    previous[packageName] ?: appEntry(context, packageName)
}
