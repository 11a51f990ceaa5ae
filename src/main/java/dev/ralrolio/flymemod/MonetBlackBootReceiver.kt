/*
 * After boot finishes or after this app is updated, applies the palette again when the saved flag
 * is on. `goAsync` keeps the broadcast open while a background thread runs the blocking root
 * command. `finish` is always called, even if the command fails.
 */
package dev.ralrolio.flymemod

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MonetBlackBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action !in setOf(Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED)) return
        if (!MonetBlack.enabled(context)) return
        val pending = goAsync()
        Thread {
            try {
                MonetBlack.resume(context.applicationContext)
            } catch (error: Exception) {
                Log.e("MonetBlack", "Cannot restore system Monet palette", error)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
