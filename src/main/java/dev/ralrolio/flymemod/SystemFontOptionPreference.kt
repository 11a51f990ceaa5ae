/*
 * Shows a switch bound to a boolean module preference, and each toggle runs a job on
 * SystemFontStore's queue. Turning it on saves the flag and syncs every Xposed service; turning it
 * off schedules a restore. The switch only moves once the job succeeds, and a busy flag drops taps
 * while a job is pending.
 */
package dev.ralrolio.flymemod

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SystemFontOptionPreference(
    key: String,
    title: String,
) {
    val context = LocalContext.current.applicationContext
    val preferences = LocalModulePreferences.current
    val scope = rememberCoroutineScope()
    // Keyed on key, so a different key rereads its stored value, which defaults to false.
    val checkedState = remember(key) { mutableStateOf(preferences.getBoolean(key, false)) }
    val busyState = remember(key) { mutableStateOf(false) }
    FluixSwitchPreference(
        checked = checkedState.value,
        onCheckedChange = { target ->
            if (!busyState.value) {
                // Set before queuing, so repeat taps are ignored until the finally block clears
                // it.
                busyState.value = true
                // Kept so a failed step can restore the stored flag.
                val previousValue = checkedState.value
                val operation = SystemFontStore.enqueue {
                    try {
                        val saved = preferences.edit().putBoolean(key, target).commit()
                        check(saved)
                        // A cast failure here throws inside the try, so it is rolled back too.
                        val services = (context as CameraSettingsBridge).xposedServices()
                        if (target) {
                            check(services.isNotEmpty()) { "Xposed service unavailable" }
                            services.forEach { SystemFontStore.sync(context, it) }
                        } else {
                            SystemFontMounts.scheduleRestore(context)
                        }
                    } catch (error: Exception) {
                        // Roll back the stored value before propagating the failure
                        preferences.edit().putBoolean(key, previousValue).commit()
                        throw error
                    }
                }
                scope.launch {
                    try {
                        operation.await()
                        checkedState.value = target
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        Toast.makeText(context, R.string.ui_font_mount_failed, Toast.LENGTH_LONG).show()
                    } finally {
                        // Runs on success, failure and cancellation alike.
                        busyState.value = false
                    }
                }
            }
        },
        title = title,
    )
}
