/*
 * Replaces the Miuix UI library's HSV colour sliders (top.yukonga.miuix.kmp.basic), which no
 * registry serves: four draggable gradient tracks, each reporting the touched position as a
 * fraction 0..1 (the hue slider too; its caller scales it to degrees).
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Each slider turns its value into a thumb position on a gradient track and reports every tap or
 * drag as a fraction clamped to 0..1. For hue that fraction is not in degrees: hue 180 puts the
 * thumb at 0.5, and a touch there reports 0.5. The hapticEffect argument is accepted but never
 * read, and None is its only value here.
 */
object SliderDefaults {
    enum class SliderHapticEffect { None }
}

@Composable
fun HsvHueSlider(currentHue: Float, onHueChanged: (Float) -> Unit, hapticEffect: SliderDefaults.SliderHapticEffect) {
    HsvTrack(currentHue / 360f, List(7) { Color.hsv(it * 60f, 1f, 1f) }, onHueChanged)
}

@Composable
fun HsvSaturationSlider(
    currentHue: Float,
    currentSaturation: Float,
    onSaturationChanged: (Float) -> Unit,
    hapticEffect: SliderDefaults.SliderHapticEffect,
) {
    HsvTrack(currentSaturation, listOf(Color.hsv(currentHue, 0f, 1f), Color.hsv(currentHue, 1f, 1f)), onSaturationChanged)
}

@Composable
fun HsvValueSlider(
    currentHue: Float,
    currentSaturation: Float,
    currentValue: Float,
    onValueChanged: (Float) -> Unit,
    hapticEffect: SliderDefaults.SliderHapticEffect,
) {
    HsvTrack(currentValue, listOf(Color.Black, Color.hsv(currentHue, currentSaturation, 1f)), onValueChanged)
}

@Composable
fun HsvAlphaSlider(
    currentHue: Float,
    currentSaturation: Float,
    currentValue: Float,
    currentAlpha: Float,
    onAlphaChanged: (Float) -> Unit,
    hapticEffect: SliderDefaults.SliderHapticEffect,
) {
    val color = Color.hsv(currentHue, currentSaturation, currentValue)
    HsvTrack(currentAlpha, listOf(color.copy(alpha = 0f), color), onAlphaChanged, checkered = true)
}

/** The thumb's centre runs from one end cap's centre to the other, and a touch maps back the same way. */
@Composable
private fun HsvTrack(fraction: Float, colors: List<Color>, onChange: (Float) -> Unit, checkered: Boolean = false) {
    val report by rememberUpdatedState(onChange)
    Canvas(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(50))
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(fraction.coerceIn(0f, 1f), 0f..1f) }
            .pointerInput(Unit) { detectTapGestures { report(fractionAt(it.x)) } }
            .pointerInput(Unit) {
                detectHorizontalDragGestures { change, _ -> change.consume(); report(fractionAt(change.position.x)) }
            }
    ) {
        val r = size.height / 2f
        if (checkered) {
            val cell = r / 2f
            for (i in 0..(size.width / cell).toInt()) for (j in 0..3) {
                drawRect(if ((i + j) % 2 == 0) Color.LightGray else Color.White, Offset(i * cell, j * cell), Size(cell, cell))
            }
        }
        drawRect(Brush.horizontalGradient(colors))
        val thumb = Offset(r + fraction.coerceIn(0f, 1f) * (size.width - 2 * r), r)
        drawCircle(Color.White, r - 3.dp.toPx(), thumb)
        drawCircle(Color.Black.copy(alpha = 0.3f), r - 3.dp.toPx(), thumb, style = Stroke(1.dp.toPx()))
    }
}

private fun PointerInputScope.fractionAt(x: Float): Float {
    val r = size.height / 2f
    return ((x - r) / (size.width - 2 * r)).coerceIn(0f, 1f)
}
