/*
 * Resumes SystemFontMounts after boot or after this app is updated, doing the work on a background
 * thread.
 */
package dev.ralrolio.flymemod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SystemFontBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns without doing work.
        if (intent.action !in setOf(
                Intent.ACTION_LOCKED_BOOT_COMPLETED,
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED
            )
        ) return
        val result = goAsync()
        Thread {
            try {
                SystemFontMounts.resume(context.applicationContext)
            } finally {
                // Runs even if resume throws, so the pending broadcast is always finished.
                result.finish()
            }
        }.start()
    }
}
