/*
 * Effect cleanup that unregisters the preference change listener when the composable leaves, so
 * the listener stops receiving changes.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class HiddenAppsScreenOnDispose(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
