/*
 * Replaces the Miuix UI library's basic components (top.yukonga.miuix.kmp.basic), which no
 * registry serves: icon, icon button, scaffold, text, text field and text button, with only the
 * parameters this app passes, drawn with Compose foundation in the MiuixTheme colours.
 */
package top.yukonga.miuix.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Each component here is drawn with Compose foundation pieces only and takes just the parameters
 * listed. Colours and text styles come only from MiuixTheme.colorScheme and textStyles.body1, and
 * every other styling option is left out.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = MiuixTheme.colorScheme.onSurface,
) {
    Image(rememberVectorPainter(imageVector), contentDescription, modifier, colorFilter = ColorFilter.tint(tint))
}

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.size(40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The top bar sits above the content; the content fills the rest, so its padding is zero. */
@Composable
fun Scaffold(topBar: @Composable () -> Unit = {}, content: @Composable (PaddingValues) -> Unit) {
    // The top bar and content are stacked in one column rather than measured, which is why the
    // content is handed zero padding.
    Column(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.scaffoldContainer)) {
        topBar()
        content(PaddingValues(0.dp))
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = MiuixTheme.colorScheme.onBackground,
    style: TextStyle = MiuixTheme.textStyles.body1,
) {
    BasicText(text, modifier, style.copy(color = color))
}

/** A single field on the page colour; the label shows while it is empty, the border while focused. */
@Suppress("DEPRECATION") // the value/onValueChange form the callers use
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    singleLine: Boolean = false,
) {
    val colors = MiuixTheme.colorScheme
    val style = MiuixTheme.textStyles.body1
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    BasicTextField(
        value,
        onValueChange,
        modifier
            .onFocusChanged { focused = it.isFocused }
            .background(colors.background, shape)
            .border(2.dp, if (focused) colors.primary else Color.Transparent, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        textStyle = style.copy(color = colors.onSurface),
        singleLine = singleLine,
        cursorBrush = SolidColor(colors.primary),
        decorationBox = { field ->
            Box {
                if (value.isEmpty()) BasicText(label, style = style.copy(color = colors.onSurfaceVariantSummary))
                field()
            }
        },
    )
}

@Composable
fun TextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MiuixTheme.colorScheme.background)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.primary))
    }
}
