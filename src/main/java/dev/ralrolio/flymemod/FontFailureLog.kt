/*
 * Logs failures to logcat. Once initialize has set a device-protected directory, it also appends
 * each failure to a file with a timestamp and stack trace.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

object FontFailureLog {
    @Volatile private var directory: File? = null

    @JvmStatic
    fun initialize(context: Context) {
        directory = context.createDeviceProtectedStorageContext().filesDir
    }

    @Synchronized
    fun record(operation: String, error: Throwable) {
        Log.e("FlymeMod", operation, error)
        runCatching {
            val log = File(directory ?: return, "font-failures.log")
            // Past 128 KiB the log is renamed to the previous file, which replaces any older one.
            // A failed check is swallowed by runCatching, so recording never throws.
            if (log.length() > 128 * 1024) {
                val previous = File(log.parentFile, "font-failures.previous.log")
                check(!previous.exists() || previous.delete())
                check(log.renameTo(previous))
            }
            log.appendText("\n${Date()} $operation\n${Log.getStackTraceString(error)}\n")
        }
    }
}
