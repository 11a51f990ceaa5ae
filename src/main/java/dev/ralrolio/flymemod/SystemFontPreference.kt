/*
 * Shows a dropdown for one font slot whose choice is stored as an int under key in the module
 * preferences. Choosing the custom value opens a document picker and imports the picked file.
 * Choosing any other value that differs from the stored one selects it. Both paths go through
 * saveFont, which queues the work in SystemFontStore and guards it with a shared busy flag. On
 * success it re-reads the preference to update the shown selection.
 */
package dev.ralrolio.flymemod

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import android.content.Context
import android.content.SharedPreferences

@Composable
fun SystemFontPreference(
    key: String,
    title: String,
    options: List<String>,
    values: List<Int> = options.indices.toList(),
) {
    val context = LocalContext.current.applicationContext
    val preferences = LocalModulePreferences.current
    val scope = rememberCoroutineScope()
    // The shown index is derived from the stored value, not from the value itself; a stored value
    // missing from values (indexOf gives -1) falls back to index 0.
    val selected = remember(key) {
        mutableIntStateOf(
            values.indexOf(preferences.getInt(key, SystemFontHooks.defaultChoice(key))).coerceAtLeast(0)
        )
    }
    val busy = remember(key) { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) saveFont(context, scope, busy, values, preferences, key, selected) {
            SystemFontStore.import(context, key, uri)
        }
    }

    FluixDropdownPreference(
        title = title,
        items = options,
        selectedIndex = selected.intValue,
        onSelectedIndexChange = { index ->
            if (!busy.value) when {
                // The custom entry never sets selected directly; the shown index changes only
                // after the import finishes and saveFont re-reads the preference.
                values[index] == SystemFontStore.customIndex(key) -> picker.launch(
                    arrayOf(
                        "font/*", "application/x-font-ttf", "application/x-font-opentype",
                        "application/vnd.ms-opentype", "application/octet-stream", "*/*"
                    )
                )
                // Picking the value that is already stored queues no work.
                values[index] != preferences.getInt(key, SystemFontHooks.defaultChoice(key)) ->
                    saveFont(context, scope, busy, values, preferences, key, selected) {
                        SystemFontStore.select(context, key, values[index])
                    }
            }
        },
    )
}

private fun saveFont(
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    values: List<Int>,
    preferences: SharedPreferences,
    key: String,
    selected: MutableIntState,
    action: () -> Unit,
) {
    // A second save while one is in flight is dropped; busy is cleared only in the finally block
    // below.
    if (busy.value) return
    busy.value = true
    Toast.makeText(context, R.string.ui_font_mounting, Toast.LENGTH_SHORT).show()
    val pending = SystemFontStore.enqueue(action)
    pending.invokeOnCompletion { cause ->
        if (cause == null) Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, R.string.ui_font_mounted, Toast.LENGTH_LONG).show()
        }
    }
    scope.launch {
        try {
            pending.await()
            selected.intValue = values.indexOf(preferences.getInt(key, SystemFontHooks.defaultChoice(key))).coerceAtLeast(0)
        } catch (cause: CancellationException) {
            // Cancellation, such as the composition leaving and cancelling scope, is rethrown so
            // it is not reported as an import failure.
            throw cause
        } catch (cause: Exception) {
            val message = when (cause) {
                is SystemFontStore.NotMonospaceFontException -> R.string.ui_font_not_monospace
                is SystemFontStore.NotColorEmojiFontException -> R.string.ui_font_not_color_emoji
                else -> R.string.ui_font_import_failed
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } finally {
            busy.value = false
        }
    }
}
