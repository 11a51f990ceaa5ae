package dev.ralrolio.flymemod

fun notificationContentIdentity(key: String): String {
    val fields = key.split('|', limit = 4)
    return if (fields.size == 4 && fields[0].toIntOrNull() != null) {
        fields.take(3).joinToString("|")
    } else {
        key
    }
}

fun latestNotificationContent(
    previous: LastNotificationContent?,
    incoming: LastNotificationContent,
): LastNotificationContent {
    if (previous != null && incoming.postTime < previous.postTime) return previous
    return incoming.copy(
        title = incoming.title.ifBlank { previous?.title.orEmpty() },
        text = incoming.text.ifBlank { previous?.text.orEmpty() },
    )
}
