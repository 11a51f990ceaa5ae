/*
 * Immutable record of one notification's title, body text and post time.
 */
package dev.ralrolio.flymemod

data class LastNotificationContent(
    val title: String,
    val text: String,
    val postTime: Long,
)
