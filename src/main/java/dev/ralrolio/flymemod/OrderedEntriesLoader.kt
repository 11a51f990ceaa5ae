/*
 * Builds entries in the given package order, reusing a previously loaded entry when present,
 * otherwise calling appEntry.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal class OrderedEntriesLoader(
    private val ordered: List<String>,
    private val previous: Map<String, HiddenAppEntry>,
    private val context: Context
) {
    suspend operator fun invoke(): List<HiddenAppEntry> = ordered.map { pkg -> previous[pkg] ?: appEntry(context, pkg) }
}
