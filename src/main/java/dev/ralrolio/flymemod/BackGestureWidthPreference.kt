/*
 * Renders a setting that turns a custom back-gesture width on and off and picks that width with a
 * slider, from 0 to 64 dp. Both values are read from the module preferences once, when first
 * composed, and held in Compose state. Each change is written back with apply() and announced
 * through a content-resolver change on ModuleSettings.URI. A gesture preview overlay shows while
 * the slider is touched and briefly after.
 */
package dev.ralrolio.flymemod

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun BackGestureWidthPreference() {
    val context = LocalContext.current
    val pref = LocalModulePreferences.current
    val maxWidthDp = 64
    val enabledKey = "back_gesture_width_enabled"
    val widthKey = "back_gesture_width_dp"
    var enabled by remember { mutableStateOf(pref.getBoolean(enabledKey, false)) }
    // A stored width outside 0..64 is clamped when read, so the slider fraction always stays
    // within 0..1.
    var widthDp by remember { mutableStateOf(pref.getInt(widthKey, 32).coerceIn(0, maxWidthDp)) }
    var expanded by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    var previewVisible by remember { mutableStateOf(false) }
    var hidePreviewJob by remember { mutableStateOf<Job?>(null) }

    // Collapsing the panel or turning the switch off hides the preview at once and cancels any
    // pending delayed hide, so it cannot stay on screen.
    LaunchedEffect(enabled, expanded) {
        if (!enabled || !expanded) {
            hidePreviewJob?.cancel()
            previewVisible = false
        }
    }

    // The preview appears only when the setting is on, the panel is expanded and the slider has
    // recently been touched.
    BackGesturePreview(visible = enabled && expanded && previewVisible, amount = widthDp)

    // Switching on also expands the slider panel, and switching off collapses it. The expand
    // toggle exists only while the setting is on.
    FluixSwitchPreference(
        checked = enabled,
        onCheckedChange = {
            enabled = it
            expanded = it
            pref.edit().putBoolean(enabledKey, it).apply()
            context.contentResolver.notifyChange(ModuleSettings.URI, null)
        },
        title = "调整返回手势区宽度",
        onClick = if (enabled) {{ expanded = !expanded }} else null,
        trailing = {
            if (enabled) {
                BasicText(
                    "$widthDp dp",
                    modifier = Modifier.padding(start = 12.dp),
                    style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                )
            }
        }
    )
    AnimatedVisibility(
        visible = enabled && expanded,
        enter = expandVertically(),
        exit = shrinkVertically()
    ) {
        // The slider works on a 0..1 fraction: 0.4 gives 25.6, which rounds to 26 dp. The width is
        // saved only when the drag ends, not on every move.
        FluixSlider(
            value = widthDp.toFloat() / maxWidthDp,
            onValueChange = {
                val nextWidth = (maxWidthDp * it).roundToInt().coerceIn(0, maxWidthDp)
                if (nextWidth != widthDp) widthDp = nextWidth
            },
            onValueChangeFinished = {
                pref.edit().putInt(widthKey, widthDp).apply()
                context.contentResolver.notifyChange(ModuleSettings.URI, null)
            },
            defaultValue = (32f / maxWidthDp).coerceIn(0f, 1f),
            modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp),
            onInteractionChanged = { active ->
                hidePreviewJob?.cancel()
                previewVisible = true
                // Keep the preview shown briefly after the slider is released
                if (!active) {
                    // Touching the slider again within 500 ms cancels this job, so the preview
                    // stays on screen without flickering.
                    hidePreviewJob = coroutineScope.launch {
                        delay(500)
                        previewVisible = false
                    }
                }
            }
        )
    }
}
