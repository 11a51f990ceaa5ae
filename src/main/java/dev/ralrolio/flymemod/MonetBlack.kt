/*
 * Stores an on/off flag in device-protected preferences and applies it by starting a root shell
 * that runs a class from this APK. `enabled` reads the flag. `apply` runs the root command, checks
 * its output, and saves the flag only after the command succeeds. `resume` calls `apply` again
 * only when the flag is on.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.concurrent.TimeUnit

object MonetBlack {
    private const val PREFS = "monet_black"
    const val KEY = "system_monet_oled_black"

    private fun preferences(context: Context): SharedPreferences {
        // Device-protected storage can be read before the user unlocks, so the boot receiver can
        // read the flag early.
        val direct = context.createDeviceProtectedStorageContext()
        return direct.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Returns false when the flag was never saved.
     */
    fun enabled(context: Context): Boolean =
        preferences(context).getBoolean(KEY, false)

    // Wraps the value in single quotes for the shell, escaping embedded quotes.
    private fun quote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    /**
     * Locks on the object so that calls from the UI and from the boot receiver never run two root
     * processes at once.
     */
    @Synchronized
    fun apply(context: Context, enabled: Boolean) {
        check(Build.VERSION.SDK_INT >= 34) { "Android 14 or newer required" }
        val apk = context.applicationInfo.sourceDir
        val action = if (enabled) "enable" else "disable"
        // Runs MonetBlackCommand from this APK as root via app_process.
        val command = "CLASSPATH=${quote(apk)} /system/bin/app_process /system/bin " +
                "dev.ralrolio.flymemod.MonetBlackCommand $action ${quote(apk)}"
        val process = ProcessBuilder("su", "-c", command)
            .redirectErrorStream(true)
            .start()
        try {
            // `waitFor` returns false after 90 seconds; the `finally` block then kills the
            // process.
            check(process.waitFor(90, TimeUnit.SECONDS)) { "Root command timed out" }
            // Stderr is merged into stdout, and at most 8192 bytes are read.
            val output = process.inputStream.readNBytes(8192).toString(Charsets.UTF_8)
            // Both a zero exit code and a trimmed `MONET_BLACK_OK` line are required.
            val success = process.exitValue() == 0 &&
                output.lineSequence().any { it.trim() == "MONET_BLACK_OK" }
            check(success) {
                // Uses the first `MONET_BLACK_ERROR:` line if there is one, otherwise the last 400
                // characters, otherwise a generic message.
                output.lineSequence().firstOrNull { it.startsWith("MONET_BLACK_ERROR:") }
                    ?: output.trim().takeLast(400).ifBlank { "Root command failed" }
            }
            // `commit` writes synchronously, so the stored flag changes only after a successful
            // run.
            check(preferences(context).edit().putBoolean(KEY, enabled).commit()) {
                "Cannot save Monet setting"
            }
        } finally {
            process.destroy()
        }
    }

    fun resume(context: Context) {
        // A disabled flag leaves everything untouched.
        if (enabled(context)) apply(context, true)
    }
}
