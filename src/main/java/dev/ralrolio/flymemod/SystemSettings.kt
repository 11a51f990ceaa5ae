/*
 * Runs shell commands through su and draws one settings row with a switch and a value slider. When
 * the row first appears, it reads the setting's state off the main thread. Every change goes
 * through applyChange, which applies the change and then reads the state back, so the row shows
 * what the system reports rather than what was asked for. A busy flag blocks both overlapping
 * changes and slider drags while one change is still running.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.widget.Toast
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.theme.MiuixTheme
import kotlin.math.roundToInt

/**
 * Returns the combined stdout and stderr only when su exits with status 0; a non-zero exit or any
 * thrown exception, such as su being absent, gives null.
 */
fun runRoot(command: String): String? = runCatching {
    val p = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
    // The output is read to the end before waitFor, so the child cannot stall on a full pipe while
    // this thread waits for it to exit.
    val out = p.inputStream.bufferedReader().use { it.readText() }
    if (p.waitFor() != 0) null else out
}.getOrNull()

@Composable
fun SystemSettingRow(setting: SystemSetting) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on setting, so passing a different setting resets them; the
    // recommended value is shown until the first read finishes.
    var isOn by remember(setting) { mutableStateOf(false) }
    var value by remember(setting) { mutableStateOf(setting.recommended) }
    var expanded by rememberSaveable(setting) { mutableStateOf(false) }
    var busy by remember(setting) { mutableStateOf(false) }

    LaunchedEffect(setting) {
        val st = withContext(Dispatchers.IO) { setting.read(ctx) }
        isOn = st.first
        value = st.second
    }

    fun applyChange(enabled: Boolean, newValue: Int) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val ok = withContext(Dispatchers.IO) { setting.apply(enabled, newValue) }
                // The state is read back even when apply fails, so the switch and value never stay
                // at an unconfirmed state.
                val st = withContext(Dispatchers.IO) { setting.read(ctx) }
                isOn = st.first
                value = st.second
                if (!ok) Toast.makeText(ctx, "修改失败，请检查 root 授权", Toast.LENGTH_SHORT).show()
            } finally {
                busy = false
            }
        }
    }

    // Switching on opens the slider and applies the recommended value, while switching off applies
    // with the recommended value and enabled set to false.
    FluixSwitchPreference(
        checked = isOn,
        title = setting.title,
        onCheckedChange = { on ->
            expanded = on
            applyChange(on, setting.recommended)
        },
        showDivider = isOn,
        onClick = if (isOn) {{ expanded = !expanded }} else null,
        trailing = {
            if (isOn) {
                BasicText(
                    text = setting.display(value),
                    style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary),
                    modifier = Modifier.padding(start = 12.dp)
                )
            }
        }
    )

    AnimatedVisibility(visible = isOn && expanded, enter = expandVertically(), exit = shrinkVertically()) {
        // The slider value is snapped to the grid; with min 0, max 100, step 5 and fraction 0.43,
        // raw is 43, 43/5 is 8.6, which rounds to 9, giving 45.
        FluixSlider(
            value = (value - setting.min).toFloat() / (setting.max - setting.min),
            onValueChange = {
                if (busy) return@FluixSlider
                // Snap the slider fraction to the nearest step within [min, max]
                val raw = (setting.max - setting.min) * it
                value = (setting.min + (raw / setting.step).roundToInt() * setting.step).coerceIn(setting.min, setting.max)
            },
            onValueChangeFinished = { applyChange(true, value) },
            modifier = Modifier.padding(horizontal = 26.dp, vertical = 18.dp)
        )
    }
}
