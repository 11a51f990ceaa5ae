/*
 * Provides Compose screens for choosing a color and saving it to the module preferences.
 * ColorSettingRow reads an on/off flag and an ARGB int from LocalModulePreferences and shows a
 * switch row that expands into ColorPickerEditor. The editor keeps a selected Color and a hex
 * string in step, fed both by the HSV sliders of SmoothColorPicker and by the text field. The
 * chosen value goes to onApply only when the hex has a valid length. Every save writes the
 * preference and then notifies ModuleSettings.URI through the content resolver.
 */
package dev.ralrolio.flymemod

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.basic.HsvAlphaSlider
import top.yukonga.miuix.kmp.basic.HsvHueSlider
import top.yukonga.miuix.kmp.basic.HsvSaturationSlider
import top.yukonga.miuix.kmp.basic.HsvValueSlider
import top.yukonga.miuix.kmp.basic.SliderDefaults
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField

@Composable
fun ColorPickerEditor(savedColor: Int, opaque: Boolean = false, onDismiss: () -> Unit, onApply: (Int) -> Unit) {
    val context = LocalContext.current
    // Both states are keyed on savedColor, so applying a new color resets them to the stored
    // value.
    var selected by remember(savedColor) { mutableStateOf(Color(savedColor)) }
    // padStart restores the leading zeros that toHexString drops, e.g. 0x00112233 gives "112233",
    // which padding turns into "00112233" so it is not mistaken for a six-digit RGB value; opaque
    // mode then keeps only the last six digits, so 0xFF336699 shows as "336699".
    var hex by remember(savedColor) {
        mutableStateOf(
            Integer.toHexString(savedColor).padStart(8, '0').uppercase()
                .let { if (opaque) it.takeLast(6) else it }
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SmoothColorPicker(selected, opaque) { color ->
            selected = if (opaque) color.copy(alpha = 1f) else color
            // The hex is rebuilt from the slider color, so the text field follows the sliders.
            hex = Integer.toHexString(selected.toArgb()).padStart(8, '0').uppercase()
                .let { if (opaque) it.takeLast(6) else it }
        }
        TextField(
            value = hex,
            onValueChange = { value ->
                hex = value.removePrefix("#").filter { it in "0123456789abcdefABCDEF" }.take(if (opaque) 6 else 8).uppercase()
                // Six digits are treated as RGB with full alpha
                if (hex.length == 6 || (!opaque && hex.length == 8)) {
                    // Example: "336699" becomes 0x336699 or 0xFF000000 = 0xFF336699, while
                    // "80336699" keeps its own alpha; toInt keeps the low 32 bits, giving a
                    // negative Int for high alpha. Partial input of other lengths leaves selected
                    // unchanged.
                    selected = Color((hex.toLong(16) or if (hex.length == 6) 0xFF000000 else 0).toInt())
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            label = if (opaque) "RGB" else "ARGB / RGB",
            singleLine = true
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel writes nothing; it only calls onDismiss.
            TextButton(text = "取消", onClick = onDismiss, modifier = Modifier.weight(1f))
            TextButton(
                text = "确认",
                onClick = {
                    if (hex.length == 6 || (!opaque && hex.length == 8)) {
                        // The same length check as the text field guarantees selected was last set
                        // from this hex, so the applied value matches what is shown.
                        onApply(selected.toArgb())
                        onDismiss()
                    } else {
                        // Invalid lengths keep the editor open and show a toast instead.
                        Toast.makeText(context, if (opaque) "请输入六位十六进制颜色值" else "请输入六位或八位十六进制颜色值", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun SmoothColorPicker(color: Color, opaque: Boolean, onColorChanged: (Color) -> Unit) {
    // Not keyed, so the initial HSV split happens once; later outside changes arrive through the
    // LaunchedEffect below.
    val initial = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(color.toArgb(), it) } }
    val hue = remember { mutableFloatStateOf(initial[0]) }
    val saturation = remember { mutableFloatStateOf(initial[1]) }
    val value = remember { mutableFloatStateOf(initial[2]) }
    val alpha = remember { mutableFloatStateOf(if (opaque) 1f else color.alpha) }
    // Records the last ARGB this picker sent out, so the effect can tell its own echoes from edits
    // made in the text field.
    val lastEmitted = remember { mutableIntStateOf(color.toArgb()) }
    fun emit() {
        val selected = Color.hsv(hue.floatValue, saturation.floatValue, value.floatValue, if (opaque) 1f else alpha.floatValue)
        lastEmitted.intValue = selected.toArgb()
        onColorChanged(selected)
    }
    // Sync sliders only for changes that did not originate from the sliders themselves
    LaunchedEffect(color) {
        val argb = color.toArgb()
        // After a slider move the parent passes back the same ARGB and nothing is reset, which
        // avoids rounding the HSV state through ARGB. A typed hex differs from it, so the sliders
        // jump to match the typed value.
        if (argb != lastEmitted.intValue) {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(argb, hsv)
            // Keep the previous hue for grays, where hue is undefined
            if (hsv[1] > 0f) hue.floatValue = hsv[0]
            saturation.floatValue = hsv[1]
            value.floatValue = hsv[2]
            alpha.floatValue = if (opaque) 1f else color.alpha
            lastEmitted.intValue = argb
        }
    }
    // The preview swatch draws the incoming color, not the local HSV state.
    Box(modifier = Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(8.dp)).background(color))
    Column(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val effect = SliderDefaults.SliderHapticEffect.None
        // The callback value is scaled by 360 and clamped to the 0–360 degree range used by
        // colorToHSV.
        HsvHueSlider(hue.floatValue, { hue.floatValue = (it * 360f).coerceIn(0f, 360f); emit() }, effect)
        HsvSaturationSlider(hue.floatValue, saturation.floatValue, { saturation.floatValue = it; emit() }, effect)
        HsvValueSlider(hue.floatValue, saturation.floatValue, value.floatValue, { value.floatValue = it; emit() }, effect)
        if (!opaque) {
            HsvAlphaSlider(hue.floatValue, saturation.floatValue, value.floatValue, alpha.floatValue, { alpha.floatValue = it; emit() }, effect)
        }
    }
}

@Composable
fun ColorSettingRow(item: ColorItem) {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    var on by remember(item.key) { mutableStateOf(preferences.getBoolean(item.key, false)) }
    val color = remember(item.colorKey) { mutableIntStateOf(preferences.getInt(item.colorKey, item.defaultColor)) }
    // Switching on also expands the editor and switching off collapses it; a click toggles
    // expansion only while the switch is on.
    var expanded by remember(item.key) { mutableStateOf(false) }
    FluixSwitchPreference(
        checked = on,
        onCheckedChange = { checked ->
            on = checked
            expanded = checked
            preferences.edit().putBoolean(item.key, checked).apply()
            context.contentResolver.notifyChange(ModuleSettings.URI, null)
        },
        title = item.title,
        onClick = if (on) ({ expanded = !expanded }) else null,
        trailing = {
            if (on) {
                // The small swatch shows the stored color only while the feature is enabled.
                Box(modifier = Modifier.padding(start = 12.dp).size(22.dp).clip(RoundedCornerShape(6.dp)).background(Color(color.intValue)))
            }
        },
        showDivider = on && expanded
    )
    // The editor is shown only when the switch is on and the row is expanded.
    AnimatedVisibility(on && expanded) {
        ColorPickerEditor(
            savedColor = color.intValue,
            opaque = true,
            onDismiss = { expanded = false },
            onApply = { argb ->
                color.intValue = 0xFF000000.toInt() or argb
                preferences.edit().putInt(item.colorKey, color.intValue).apply()
                context.contentResolver.notifyChange(ModuleSettings.URI, null)
            }
        )
    }
}
