/*
 * A DisposableEffect result that unregisters the given change listener from the given
 * SharedPreferences when disposed.
 */
package dev.ralrolio.flymemod

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
    private val preferences: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
}
