/*
 * Holds one notification row, hidden or not, with its app, text, icon, channel and post time.
 */
package dev.ralrolio.flymemod

import android.graphics.Bitmap

data class HiddenNotificationEntry(
    val key: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val icon: Bitmap?,
    val hidden: Boolean,
    val ongoing: Boolean,
    val postTime: Long,
    val posted: Boolean = true,
    val channelId: String = "",
    val channelName: String = "",
) {
    /**
     * Third '|' field of the key, so "0|pkg|42|tag" gives "42"; a missing or non-integer field
     * gives "".
     */
    val notificationId: String
        get() = key.split('|', limit = 4).getOrNull(2)?.takeIf { id -> id.toIntOrNull() != null }.orEmpty()
}
