/*
 * Keeps the last title and body seen for each notification in a local SQLite table. record hands
 * saves to one daemon thread, which runs them in order and only logs failures. lookup and remember
 * are synchronized on the instance. extract pulls the content out of a posted notification.
 */
package dev.ralrolio.flymemod

import android.app.Notification
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import java.util.concurrent.Executors

class HiddenNotificationContents(context: Context) : AutoCloseable {
    private val database = object : SQLiteOpenHelper(context.applicationContext, "notification_contents.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE contents (identity TEXT PRIMARY KEY, title TEXT NOT NULL, " +
                "body TEXT NOT NULL, post_time INTEGER NOT NULL)",
        )

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    private val writes = Executors.newSingleThreadExecutor { task ->
        Thread(task, "notification-content-save").apply { isDaemon = true }
    }

    fun record(key: String, content: LastNotificationContent) {
        writes.execute {
            runCatching { remember(key, content) }
                .onFailure { failure -> AppLog.log("notification content save failed: $failure") }
        }
    }

    /**
     * Rows are keyed by notificationContentIdentity of the key, not the raw key, so lookup and
     * remember must use the same mapping.
     */
    @Synchronized
    fun lookup(key: String): LastNotificationContent? = database.readableDatabase.query(
        "contents", arrayOf("title", "body", "post_time"), "identity = ?",
        arrayOf(notificationContentIdentity(key)), null, null, null,
    ).use { cursor ->
        if (!cursor.moveToFirst()) null
        else LastNotificationContent(cursor.getString(0), cursor.getString(1), cursor.getLong(2))
    }

    @Synchronized
    fun remember(key: String, content: LastNotificationContent) {
        // Content with neither title nor text is never stored, so it cannot overwrite a saved one.
        if (content.title.isBlank() && content.text.isBlank()) return
        val previous = lookup(key)
        val merged = latestNotificationContent(previous, content)
        // Nothing is written when merging with the saved row changes nothing.
        if (merged == previous) return
        val values = ContentValues().apply {
            put("identity", notificationContentIdentity(key))
            put("title", merged.title)
            put("body", merged.text)
            put("post_time", merged.postTime)
        }
        // Replace overwrites any existing row for the identity. A -1 result fails the check, which
        // record turns into a log line.
        check(database.writableDatabase.insertWithOnConflict(
            "contents", null, values, SQLiteDatabase.CONFLICT_REPLACE,
        ) != -1L)
    }

    override fun close() {
        // Closing is queued behind pending saves, so they finish before the database closes.
        // shutdown still lets queued tasks run.
        writes.execute { database.close() }
        writes.shutdown()
    }

    companion object {
        fun extract(notification: Notification, postTime: Long): LastNotificationContent {
            val extras = notification.extras
            // For messaging notifications, this takes the text of the last message that has
            // non-blank text.
            val messaging = runCatching {
                extras.getParcelableArray(Notification.EXTRA_MESSAGES)
                    ?.mapNotNull { (it as? Bundle)?.getCharSequence("text")?.toString()?.takeIf(String::isNotBlank) }
                    ?.lastOrNull()
            }.getOrNull().orEmpty()
            fun extra(name: String) = runCatching { extras.getCharSequence(name)?.toString().orEmpty().trim() }
                .getOrDefault("")
            val lines = runCatching { extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString("\n") }
                .getOrNull().orEmpty()
            // Text falls back from big text to text, then the last message, the text lines and
            // finally the sub text. An extra whose read throws counts as empty. Title and text are
            // each cut to 2000 characters.
            val text = extra(Notification.EXTRA_BIG_TEXT).ifBlank { extra(Notification.EXTRA_TEXT) }
                .ifBlank { messaging }
                .ifBlank { lines }
                .ifBlank { extra(Notification.EXTRA_SUB_TEXT) }
            val title = extra(Notification.EXTRA_TITLE).ifBlank { extra(Notification.EXTRA_TITLE_BIG) }
                .take(2000)
            return LastNotificationContent(title, text.take(2000), postTime)
        }
    }
}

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
