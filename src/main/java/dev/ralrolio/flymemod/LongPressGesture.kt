/*
 * Runs inside a press gesture: starts a delayed vibration ticker in the caller's scope, suspends
 * until the press is released or cancelled, then stops it.
 */
package dev.ralrolio.flymemod

import android.content.Context.VIBRATOR_SERVICE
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

private suspend fun PressGestureScope.longPressGesture(offset: Offset, view: View,
                                                          scope: CoroutineScope, bannerTickJob: MutableState<Job?>) {
    val vibrator = view.context.getSystemService(VIBRATOR_SERVICE) as Vibrator
    val effect = VibrationEffect.createOneShot(8L, 100)
    // After a 350 ms hold, tick the vibrator every 35 ms until the press is released.
    val longPressJob = scope.launch {
        delay(350L)
        bannerTickJob.value = scope.launch {
            while (isActive) {
                vibrator.vibrate(effect)
                delay(35L)
            }
        }
    }
    tryAwaitRelease()
    // The ticker is launched in scope rather than as a child of longPressJob, so cancelling
    // longPressJob alone would leave it running; setting the state to null marks that ticking has
    // ended.
    longPressJob.cancel(); bannerTickJob.value?.cancel(); bannerTickJob.value = null
}
