/*
 * Replaces the Miuix UI library's extended icons (top.yukonga.miuix.kmp.icon.extended), which no
 * registry serves: the two arrows the app shows, drawn as plain stroked chevrons.
 */
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.icon.MiuixIcons

private fun chevron(name: String, tipX: Float, endX: Float) = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    .addPath(
        PathData { moveTo(endX, 5f); lineTo(tipX, 12f); lineTo(endX, 19f) },
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
    .build()

private val back = chevron("Back", 8f, 15f)
private val chevronForward = chevron("ChevronForward", 16f, 9f)

val MiuixIcons.Back: ImageVector get() = back
val MiuixIcons.ChevronForward: ImageVector get() = chevronForward
