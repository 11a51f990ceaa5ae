/*
 * Exposes the module's theme settings as Compose state that follows the shared preferences. The
 * composable reads the settings once and then registers a listener while it is in composition. A
 * null key, which is sent when preferences are cleared, also triggers a re-read.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Observes the module preferences and keeps the theme settings in sync with them. */
@Composable
fun rememberModuleThemeSettings(): ModuleThemeSettings {
    val preferences = LocalModulePreferences.current
    val settings = remember(preferences) {
        mutableStateOf(preferences.readModuleThemeSettings())
    }
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null && key != "dark_system_app_black_background") return@OnSharedPreferenceChangeListener
            settings.value = preferences.readModuleThemeSettings()
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Reads again after registering, so a change made between the first read and the
        // registration is not lost.
        settings.value = preferences.readModuleThemeSettings()
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }
    return settings.value
}

private fun SharedPreferences.readModuleThemeSettings(): ModuleThemeSettings =
    ModuleThemeSettings(
        blackBackground = getBoolean("dark_system_app_black_background", false)
    )
