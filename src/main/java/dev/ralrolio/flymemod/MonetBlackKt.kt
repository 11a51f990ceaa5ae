/*
 * Shows a switch bound to the stored flag. Toggling it runs `MonetBlack.apply` on the IO
 * dispatcher. The switch changes state only on success, and a failure shows a toast with the error
 * message. While a run is in progress, the `busy` flag makes further toggles do nothing.
 */
@file:JvmName("MonetBlackKt")

package dev.ralrolio.flymemod

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope
import java.util.concurrent.CancellationException

@Composable
fun MonetBlackPreference() {
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // The switch starts from the saved flag, read once when the composable is first composed.
    var checked by remember { mutableStateOf(MonetBlack.enabled(context)) }
    var busy by remember { mutableStateOf(false) }
    FluixSwitchPreference(
        checked,
        remember(scope, context) { { target: Boolean ->
            if (!busy) {
                busy = true
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { MonetBlack.apply(context, target) }
                        // This runs only if `apply` returned without throwing, so a failed run
                        // leaves the switch as it was.
                        checked = target
                    } catch (error: Exception) {
                        // Rethrows cancellation, such as when the scope ends as the composable
                        // leaves the screen, so it propagates instead of showing a toast.
                        if (error is CancellationException) throw error
                        Toast.makeText(context, "修改失败：${error.message}", Toast.LENGTH_LONG).show()
                    } finally {
                        // Cleared on success, failure and cancellation alike, so the switch
                        // accepts toggles again.
                        busy = false
                    }
                }
            }
        } },
        "系统级 Monet 纯黑配色",
    )
}
