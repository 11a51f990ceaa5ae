/*
 * Maps each package, user and channel id to its channel name, read from the notification service
 * dump. read fails if the ranking config section is absent. parse walks the lines in order and
 * assigns each channel line to the last app header seen.
 */
package dev.ralrolio.flymemod

import java.io.IOException

object HiddenNotificationChannels {
    private val app = Regex("""^\s*AppSettings: ([A-Za-z0-9_.]+) \((-?[0-9]+)\).*$""")
    private val channel = Regex("""NotificationChannel\{mId='(.*?)', mName=(.*?), mDescription=""")

    @Throws(IOException::class, InterruptedException::class)
    fun read(): Map<Triple<String, Int, String>, String> {
        // Only the ranking config section of the notification dump is needed for channel records.
        val output = executeHiddenNotificationCommand("dumpsys notification --noredact | sed -n '/^  Ranking Config:/,/^  Notification listeners:/p'")
        check(output.contains("Ranking Config:")) { "Notification service did not return its channels" }
        return parse(output)
    }

    fun parse(output: String): Map<Triple<String, Int, String>, String> {
        val result = linkedMapOf<Triple<String, Int, String>, String>()
        var current: Pair<String, Int>? = null
        output.lineSequence().forEach { line ->
            app.matchEntire(line)?.let {
                // The number is integer-divided by 100000, so 1010123 becomes user 10. A negative
                // or unparsable number clears the current app, and its channel lines are skipped.
                current = it.groupValues[2].toIntOrNull()?.takeIf { user -> user >= 0 }?.let { user ->
                    it.groupValues[1] to user / 100000
                }
            } ?: current?.also { (packageName, user) ->
                if (!line.contains("mDeleted=true")) {
                    channel.find(line)?.let {
                        val id = it.groupValues[1]
                        val name = it.groupValues[2]
                        if (id.isNotBlank() && name.isNotBlank() && name != "null")
                            result[Triple(packageName, user, id)] = name
                    }
                }
            }
        }
        return result
    }
}
