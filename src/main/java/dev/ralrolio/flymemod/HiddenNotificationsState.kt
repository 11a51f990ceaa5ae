/*
 * Immutable snapshot replaced through copy; busyKey marks the entry in progress and error holds a
 * string resource.
 */
package dev.ralrolio.flymemod

import androidx.annotation.StringRes

data class HiddenNotificationsState(
    val connected: Boolean = false,
    val loaded: Boolean = false,
    val entries: List<HiddenNotificationEntry> = emptyList(),
    val busyKey: String? = null,
    @param:StringRes val error: Int? = null,
)
