/*
 * Provides two settings rows that export the app's settings to a user-chosen JSON document and
 * import them back through the system document picker. Each row opens a picker, and its result
 * callback starts a coroutine that does the stream I/O on Dispatchers.IO and then shows a toast. A
 * shared busy flag makes taps ignored while a transfer is running.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsBackupRows(onImported: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions, so both rows see the same flag while a transfer runs.
    val busy = remember { mutableStateOf(false) }

    // On failure the error message fills the failure string, or an empty string is used when the
    // error or its message is null.
    fun complete(success: Boolean, error: Throwable? = null) {
        busy.value = false
        Toast.makeText(
            context,
            if (success) {
                context.getString(R.string.settings_backup_success)
            } else {
                context.getString(R.string.settings_backup_failed, error?.message.orEmpty())
            },
            Toast.LENGTH_LONG,
        ).show()
    }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) scope.launch {
            busy.value = true
            try {
                withContext(Dispatchers.IO) {
                    val bytes = SettingsBackup.encode(context.applicationContext).toByteArray()
                    // Mode "wt" truncates, so a shorter backup leaves no trailing bytes from an
                    // older file; a null stream becomes an IllegalStateException that is reported
                    // as a failure.
                    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { it.write(bytes) }
                }
                complete(true)
            } catch (error: Exception) {
                // Cancellation must propagate instead of being reported as a failure.
                if (error is CancellationException) throw error
                complete(false, error)
            } finally {
                busy.value = false
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            busy.value = true
            try {
                withContext(Dispatchers.IO) {
                    val values = checkNotNull(context.contentResolver.openInputStream(uri)).use(SettingsBackup::decode)
                    SettingsBackup.restore(context.applicationContext, values)
                }
                // This runs only after the restore has finished on the IO dispatcher, so the
                // caller reloads settings that are already written.
                onImported()
                complete(true)
            } catch (error: Exception) {
                // Cancellation must propagate instead of being reported as a failure.
                if (error is CancellationException) throw error
                complete(false, error)
            } finally {
                busy.value = false
            }
        }
    }

    FluixArrowRow(context.getString(R.string.settings_export), {
        // This is the suggested file name, which the user can change in the picker.
        if (!busy.value) exportLauncher.launch("flyme-mod-settings.json")
    })
    FluixItemDivider()
    FluixArrowRow(context.getString(R.string.settings_import), {
        // Plain text and generic binary types are accepted as well, so a file that a provider
        // labels that way can still be picked.
        if (!busy.value) importLauncher.launch(
            arrayOf("application/json", "text/plain", "application/octet-stream"),
        )
    })
}
