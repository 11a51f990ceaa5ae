/*
 * Shows an empty modal dialog that ignores back presses and outside taps, with platform default
 * width and system-window fitting turned off.
 */
package dev.ralrolio.flymemod

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun RestartLoadingOverlay() {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {}
}
