package dev.ralrolio.flymemod

import androidx.compose.runtime.DisposableEffectResult

/** Nothing to clean up when the status bar effect leaves composition. */
class FluixStatusBarDisposable : DisposableEffectResult {
    /**
     * Empty on purpose; the effect still has to return some result.
     */
    override fun dispose() {
    }
}
