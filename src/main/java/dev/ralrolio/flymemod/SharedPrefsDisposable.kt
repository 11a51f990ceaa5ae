/*
 * Unregisters the given listener from these SharedPreferences on dispose, for use as a
 * DisposableEffect result.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class SharedPrefsDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
}
