/*
 * Shows ColorPickerEditor in a Robolectric activity, starting from opaque red. It checks that the
 * hue and alpha sliders and the hex field each change the shown ARGB hex and the value handed to
 * onApply.
 */
package dev.ralrolio.flymemod

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.TextStyles
import top.yukonga.miuix.kmp.theme.ThemeController
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

/** ColorPickerEditor on the Miuix replacement: its sliders and its hex field both set the applied colour. */
@RunWith(RobolectricTestRunner::class)
class ColorPickerEditorTest {
    /**
     * An empty rule is used, since show builds and sets up its own activity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun show(onApply: (Int) -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            MiuixTheme(ThemeController(ColorSchemeMode.System, lightColorScheme(), darkColorScheme()), TextStyles()) {
                // 0xFFFF0000 is too large for Int, so it is a Long converted to the Int with the
                // same bits.
                ColorPickerEditor(savedColor = 0xFFFF0000.toInt(), onDismiss = {}, onApply = onApply)
            }
        }
    }

    @Test
    fun slidersAndFieldChangeTheColour() {
        var applied = 0
        show { applied = it }
        rule.onNodeWithText("FFFF0000").assertExists()
        // Sliders are found by their progress-range semantics; the first is hue and the fourth is
        // alpha.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        sliders.assertCountEquals(4)
        // Saturation and value keep red's full values, so only the hue moves, from FF0000 to
        // 00FFFF.
        sliders[0].performTouchInput { click(center) } // hue 180: cyan
        rule.onNodeWithText("FF00FFFF").assertExists()
        // Alpha changes on its own here: the RGB part stays 00FFFF.
        sliders[3].performTouchInput { click(centerLeft) } // alpha 0
        rule.onNodeWithText("0000FFFF").assertExists()
        rule.onNodeWithText("确认").performClick()
        // Applying hands over exactly the shown hex, 0x0000FFFF.
        assertEquals(0x0000FFFF, applied)
        // The hex field is the one node that takes text, and a leading # is accepted. 0x80336699
        // becomes a negative Int because alpha 0x80 sets the sign bit.
        rule.onNode(hasSetTextAction()).performTextReplacement("#80336699")
        rule.onNodeWithText("确认").performClick()
        assertEquals(0x80336699.toInt(), applied)
    }
}
