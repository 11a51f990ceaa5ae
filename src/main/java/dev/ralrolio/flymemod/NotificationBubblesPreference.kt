/*
 * Shows a switch for disabling notification bubbles, backed by the secure setting. The setting is
 * read on composition and re-read whenever a content observer reports a change. A toggle writes
 * the new value through a root shell command on the IO dispatcher, then re-reads the setting. A
 * toast appears if the command or the write did not take effect.
 */
package dev.ralrolio.flymemod

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NotificationBubblesPreference() {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val key = "notification_bubbles"

    // Keyed on the resolver, so a new resolver re-reads the setting instead of keeping stale
    // state.
    var checked by remember(resolver) { mutableStateOf(resolver.disabled(key)) }
    // Set while a root command is in flight; toggles arriving meanwhile are ignored, so commands
    // never overlap.
    var running by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    DisposableEffect(resolver) {
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            // The handler posts to the main looper, so Compose state is updated on the main
            // thread.
            override fun onChange(selfChange: Boolean) {
                checked = resolver.disabled(key)
            }
        }
        resolver.registerContentObserver(Settings.Secure.getUriFor(key), false, observer)
        // Reading again after registering catches any change made between the initial read and
        // registration.
        checked = resolver.disabled(key)
        onDispose {
            resolver.unregisterContentObserver(observer)
        }
    }

    FluixSwitchPreference(
        checked = checked,
        onCheckedChange = { target ->
            if (running) return@FluixSwitchPreference
            running = true
            scope.launch {
                try {
                    // Writing the secure setting needs root; 0 turns bubbles off.
                    val ok = withContext(Dispatchers.IO) {
                        runRoot("settings --user current put secure notification_bubbles ${if (target) 0 else 1}") != null
                    }
                    // Shows the stored value rather than the requested target, so a failed write
                    // leaves the switch truthful.
                    checked = resolver.disabled(key)
                    if (!ok || checked != target) {
                        Toast.makeText(context, "修改失败，请检查 root 授权", Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs even on exception or cancellation, so the switch never stays locked.
                    running = false
                }
            }
        },
        title = "禁用通知气泡",
    )
}

// Bubbles count as disabled only when the setting is explicitly 0; a missing value means enabled.
private fun ContentResolver.disabled(key: String) =
    Settings.Secure.getInt(this, key, 1) == 0
