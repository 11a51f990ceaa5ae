/*
 * Merges current entries with previously hidden history entries into one list sorted newest first.
 */
package dev.ralrolio.flymemod

fun mergeHiddenNotificationEntries(
    current: List<HiddenNotificationEntry>,
    history: List<HiddenNotificationEntry>,
    forgetKey: String? = null,
): List<HiddenNotificationEntry> {
    val entries = LinkedHashMap<String, HiddenNotificationEntry>()
    current.forEach { entries[it.key] = it }
    // Hidden history entries missing from current, except forgetKey, are kept but marked not
    // hidden.
    history.filter { it.hidden && it.key != forgetKey }
        .forEach { historyEntry ->
            entries.putIfAbsent(historyEntry.key, historyEntry.copy(hidden = false))
        }
    return entries.values.sortedWith(
        compareByDescending<HiddenNotificationEntry> { it.postTime }.thenBy { it.key },
    )
}
