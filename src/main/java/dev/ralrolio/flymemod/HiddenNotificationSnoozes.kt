/*
 * Runs root shell commands through su and reads the notification service's pending snoozed list.
 * The dump text is parsed into entries for one user. restore unsnoozes one key, then re-reads
 * until that key is gone. Both read and restore throw if the command fails, times out or returns
 * unexpected output.
 */
package dev.ralrolio.flymemod

import java.io.BufferedReader
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

object HiddenNotificationSnoozes {
    fun parse(output: String, user: Int, now: Long): List<PersistedHiddenNotification> =
        output.lineSequence()
            .mapNotNull { line ->
                val match = Regex("""^\s*key: (.+) until: ([0-9]+)\s*$""").matchEntire(line)
                    ?: return@mapNotNull null
                // An unparsable time becomes 0, so the next check drops it.
                val until = match.groupValues[2].toLongOrNull() ?: 0L
                // Snoozes whose end time has already passed are skipped.
                if (until <= now) return@mapNotNull null
                val key = match.groupValues[1]
                // limit 4 keeps the tail intact: "0|com.app|5|null|10041" gives
                // ["0","com.app","5","null|10041"].
                val fields = key.split('|', limit = 4)
                // The first field must be the requested user or -1, and the second a valid package
                // name.
                if (fields.size < 4 || fields[0].toIntOrNull() !in setOf(user, -1) ||
                    !AppManagementPolicy.validPackageName(fields[1])
                ) return@mapNotNull null
                PersistedHiddenNotification(key, fields[1], fields[2])
            }
            .distinctBy { it.key }
            .toList()

    @Throws(IOException::class, InterruptedException::class)
    fun read(user: Int): List<PersistedHiddenNotification> {
        // sed prints from the section header through the next blank line.
        val output = executeHiddenNotificationCommand("dumpsys notification --noredact | sed -n '/Pending snoozed notifications/,/^$/p'")
        // Without the header, the dump is treated as unusable rather than as an empty list.
        check(output.contains("Pending snoozed notifications")) { "Notification service did not return its hidden rules" }
        return parse(output, user, System.currentTimeMillis())
    }

    fun restore(key: String, user: Int): List<PersistedHiddenNotification> {
        // Single-quote the key for the shell, escaping embedded quotes
        val quotedKey = "'" + key.replace("'", "'\\''") + "'"
        executeHiddenNotificationCommand("cmd notification unsnooze $quotedKey")
        // Poll until the system no longer lists the rule
        repeat(5) {
            val current = read(user)
            if (current.none { it.key == key }) return current
            Thread.sleep(150)
        }
        error("System has not removed the hidden notification rule")
    }
}

@Throws(IOException::class, InterruptedException::class)
fun executeHiddenNotificationCommand(command: String): String {
    // stderr is merged into stdout, so error text becomes the output.
    val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
    val output = AtomicReference<Result<String>>()
    // A separate thread drains the output while the main thread waits for the process.
    val reader = Thread(
        { output.set(runCatching { process.inputStream.bufferedReader().use(BufferedReader::readText) }) },
        "hidden-notification-rules",
    ).apply { isDaemon = true; start() }
    try {
        process.outputStream.close()
        // Throws if the command runs longer than 8 seconds.
        check(process.waitFor(8, TimeUnit.SECONDS)) { "Notification rule command timed out" }
        reader.join(1_000)
        // Throws if the reader thread has not finished within its 1-second join.
        val read = checkNotNull(output.get()) { "Cannot read notification rules" }.getOrThrow()
        // A nonzero exit throws with the command's own output as the message.
        check(process.exitValue() == 0) { read.trim().ifEmpty { "Cannot access notification rules" } }
        return read
    } finally {
        // The process is killed even after a normal exit or an exception.
        process.destroyForcibly()
        runCatching { process.inputStream.close() }
    }
}
