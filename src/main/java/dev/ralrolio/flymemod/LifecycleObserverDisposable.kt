/*
 * A DisposableEffect result whose dispose removes the given observer from the given lifecycle.
 */
package dev.ralrolio.flymemod

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
