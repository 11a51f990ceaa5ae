/*
 * Gives haptic feedback for a held press: after a short delay, a repeating vibration runs until
 * the press ends. The repeating job is stored in a shared state holder, and both jobs are
 * cancelled and the holder cleared on release.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private suspend fun PressGestureScope.longPressTapGesture(
    view: View,
    scope: CoroutineScope,
    bannerTickJob: MutableState<Job?>,
    offset: Offset
) {
    val vibrator = view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    // Each tick is an 8 ms pulse at amplitude 100 on the 1–255 scale.
    val tick = VibrationEffect.createOneShot(8L, 100)
    // After a short hold, keep ticking the vibrator until the press is released.
    val startJob = scope.launch {
        delay(350L)
        bannerTickJob.value = scope.launch {
            while (isActive) {
                vibrator.vibrate(tick)
                delay(35L)
            }
        }
    }
    // Returns on release or cancel; before 350 ms, cancelling startJob means ticking never starts.
    tryAwaitRelease()
    startJob.cancel()
    bannerTickJob.value?.cancel()
    bannerTickJob.value = null
}
