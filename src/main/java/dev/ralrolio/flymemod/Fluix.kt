/*
 * The Fluix kit: the cards, rows, titles, switch, slider, dropdown, dialog and overscroll that the
 * settings screens are built from, drawn with plain Compose foundation in the Miuix theme's
 * colours, plus the sizes and colours those screens share.
 */
package dev.ralrolio.flymemod

import android.app.Activity
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.view.WindowCompat
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.TextStyles

/**
 * Shared by the switch and dropdown rows so they line up. The minimum height is applied outside
 * the vertical padding, so a one-line row of body1 text (22sp line height) measures 22 + 2 × 13 =
 * 48dp and is lifted to 56dp, while a row with a subtitle grows past it.
 */
val FLUIX_ROW_HPADDING = 16.dp
val FLUIX_ROW_VPADDING = 13.dp
val FLUIX_ROW_MIN_HEIGHT = 56.dp
/**
 * Used on both sides of FluixItemDivider; it equals FLUIX_ROW_HPADDING, so the line starts under
 * the row's text rather than at the card edge.
 */
val FLUIX_DIVIDER_INSET = 16.dp
val FLUIX_HOME_CHEVRON_END_PADDING = 16.dp
val FLUIX_CATEGORY_CHEVRON = 16.dp
val FLUIX_BACK_ICON = 24.dp

val FLUIX_PAGE_LIGHT = Color(0xFFF7F7F7)
val FLUIX_PAGE_DARK = Color(0xFF121212)
val FLUIX_TEXT_LIGHT = Color(0xFF000000)
val FLUIX_TEXT_DARK = Color(0xFFF2F2F2)
val FLUIX_GROUP_LIGHT = Color(0xFFFFFFFF)
val FLUIX_GROUP_DARK = Color(0xFF242424)
val FLUIX_SUMMARY_LIGHT = Color(0xFF8C8C8C)
val FLUIX_SUMMARY_DARK = Color(0xFF8F8F8F)
/**
 * The popup and dialog backgrounds come from this pair, chosen with isSystemInDarkTheme, not from
 * the Miuix colour scheme.
 */
val FLUIX_POPUP_LIGHT = Color(0xFFFFFFFF)
val FLUIX_POPUP_DARK = Color(0xFF2E2E2E)

/**
 * Used at full strength for destructive dialog buttons and warning text, and at 12% alpha as the
 * warning card's fill.
 */
private val FLUIX_WARNING = Color(0xFFE5484D)
/**
 * FluixCard and FluixScopeWarningCard share this shape; FluixCardRow builds its own from the same
 * 16dp radius, so split cards match whole ones.
 */
private val FLUIX_CARD_SHAPE = RoundedCornerShape(16.dp)

/**
 * Only body1 (row titles, and the base for the title bars) and body2 (summaries) are given; every
 * other style keeps the TextStyles constructor default.
 */
fun fluixTextStyles(): TextStyles = TextStyles(
    body1 = TextStyle(fontSize = 17.sp, lineHeight = 22.sp),
    body2 = TextStyle(fontSize = 14.sp, lineHeight = 19.sp),
)

@Composable
fun FluixCard(content: @Composable ColumnScope.() -> Unit) {
    // Padding comes before clip and background, so the 12dp side and 6dp vertical margins stay
    // outside the rounded fill; two stacked cards leave 6 + 6 = 12dp between them.
    Column(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(FLUIX_CARD_SHAPE)
            .background(MiuixTheme.colorScheme.surfaceContainer),
        content = content,
    )
}

/** One segment of a card split across list rows: only the first and the last are rounded. */
@Composable
fun FluixCardRow(first: Boolean, last: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // For a card of three rows, the first gets rounded top corners, the middle none, and the last
    // rounded bottom corners; a row that is both first and last looks the same as FluixCard.
    val shape = RoundedCornerShape(
        topStart = if (first) 16.dp else 0.dp, topEnd = if (first) 16.dp else 0.dp,
        bottomStart = if (last) 16.dp else 0.dp, bottomEnd = if (last) 16.dp else 0.dp,
    )
    // Inner segments get no vertical margin, so adjacent segments touch and read as one card; only
    // the outer ends keep the 6dp margin FluixCard has.
    Column(
        Modifier
            .padding(start = 12.dp, end = 12.dp, top = if (first) 6.dp else 0.dp, bottom = if (last) 6.dp else 0.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(MiuixTheme.colorScheme.surfaceContainer),
        content = content,
    )
}

@Composable
fun FluixTopAppBar(
    title: String,
    navigationIcon: @Composable () -> Unit = ComposableSingletonsFluix.emptyContent,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsFluix.emptyRowContentA,
) {
    // statusBarsPadding comes before heightIn, so the bar is the status bar inset plus at least
    // 56dp of content.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().heightIn(min = 56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        navigationIcon()
        // weight(1f) gives the title whatever width the icon and actions leave; maxLines = 1 keeps
        // the bar from growing when a title is long.
        BasicText(
            title,
            Modifier.weight(1f).padding(horizontal = 12.dp),
            style = MiuixTheme.textStyles.body1.copy(
                color = MiuixTheme.colorScheme.onSurface, fontSize = 19.sp, fontWeight = FontWeight.Medium,
            ),
            maxLines = 1,
        )
        actions()
    }
}

@Composable
fun FluixLargeTitle(title: String, actions: @Composable RowScope.() -> Unit = ComposableSingletonsFluix.emptyRowContentB) {
    // The 28dp start matches FluixSmallTitle, so the page title and section headers share one left
    // edge.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 28.dp, end = 8.dp, top = 24.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No line limit here, so a long large title wraps instead of being cut.
        BasicText(
            title,
            Modifier.weight(1f),
            style = MiuixTheme.textStyles.body1.copy(
                color = MiuixTheme.colorScheme.onSurface, fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold,
            ),
        )
        actions()
    }
}

@Composable
fun FluixSmallTitle(text: String) {
    // 28dp start equals the card margin (12dp) plus the row padding (16dp), so a header lines up
    // with the titles of the rows in the card below it.
    BasicText(
        text,
        Modifier.padding(start = 28.dp, end = 28.dp, top = 16.dp, bottom = 6.dp),
        style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary),
    )
}

@Composable
fun FluixItemDivider() {
    // The line takes the summary colour at 25% alpha, so it follows the theme without needing a
    // colour of its own.
    Box(
        Modifier
            .padding(start = FLUIX_DIVIDER_INSET, end = FLUIX_DIVIDER_INSET)
            .fillMaxWidth()
            .height(0.5.dp)
            .background(MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.25f)),
    )
}

/** The switch itself: a track with a thumb, toggled by a tap. */
@Composable
private fun FluixSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // toggleable sits before the inner 3dp padding, so the whole 48x28 track takes taps. The
    // padding leaves a 42x22 area; the 22dp thumb therefore moves 20dp between CenterStart and
    // CenterEnd, with no animation.
    Box(
        Modifier
            .padding(start = 12.dp)
            .size(48.dp, 28.dp)
            .clip(CircleShape)
            .background(if (checked) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.3f))
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The thumb is white in both themes; only the track colour marks on and off.
        Box(Modifier.size(22.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * A row with a title, an optional subtitle, trailing content and a switch. A tap on the row runs
 * onClick when given (for example to expand a panel) and otherwise flips the switch. showDivider
 * draws a divider under the row, for the panel that follows it.
 */
@Composable
fun FluixSwitchPreference(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = ComposableSingletonsFluix.emptyRowContentC,
    showDivider: Boolean = false,
) {
    // When onClick is given, onClick?.invoke() returns Unit, which is not null, so the elvis
    // branch never runs and the row does not flip the switch. Only a null onClick lets a row tap
    // call onCheckedChange(!checked).
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = FLUIX_ROW_MIN_HEIGHT)
            .clickable { onClick?.invoke() ?: onCheckedChange(!checked) }
            .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width; the trailing content and the switch keep
        // their natural widths at the end.
        Column(Modifier.weight(1f)) {
            BasicText(title, style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface))
            // A blank subtitle counts as missing, so no empty line and no 3dp gap are added.
            if (!subtitle.isNullOrBlank()) {
                BasicText(
                    subtitle,
                    Modifier.padding(top = 3.dp),
                    style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary),
                )
            }
        }
        trailing()
        // The switch has its own toggleable, so tapping it changes the value even on rows whose
        // body runs onClick.
        FluixSwitch(checked, onCheckedChange)
    }
    // The divider is a sibling below the Row in the caller's column, so it is outside the row's
    // click area and padding.
    if (showDivider) FluixItemDivider()
}

/**
 * A slider over 0..1. Dragging or tapping reports each new fraction through onValueChange and
 * ends with onValueChangeFinished; defaultValue marks the default's place on the track, and
 * onInteractionChanged tells when a touch starts (true) and ends (false).
 */
@Composable
fun FluixSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit = {},
    modifier: Modifier = Modifier,
    defaultValue: Float? = null,
    onInteractionChanged: (Boolean) -> Unit = {},
) {
    // The pointerInput blocks below are keyed on Unit and never restart; reading the callbacks
    // through updated state lets them call the latest lambdas rather than those of the first
    // composition.
    val change by rememberUpdatedState(onValueChange)
    val finish by rememberUpdatedState(onValueChangeFinished)
    val interaction by rememberUpdatedState(onInteractionChanged)
    // Both gesture detectors see the same touch. While a drag runs, the tap detector's release
    // must not report the end of the interaction, because the drag's end or cancel reports it.
    var dragging by remember { mutableStateOf(false) }
    // Out-of-range values are drawn clamped; 1.3 shows a full track and -0.2 an empty one.
    val fraction = value.coerceIn(0f, 1f)
    val primary = MiuixTheme.colorScheme.primary
    Box(
        modifier
            .fillMaxWidth()
            .height(28.dp)
            .semantics {
                // setProgress clamps the requested value, reports it and finishes in one step,
                // then returns true to signal that the action was handled.
                progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
                setProgress { target -> change(target.coerceIn(0f, 1f)); finish(); true }
            }
            .pointerInput(Unit) {
                // A tap sets the fraction from its x position; for example, a tap at 150px on a
                // 300px-wide slider reports 0.5, then finishes.
                detectTapGestures(
                    onPress = { interaction(true); tryAwaitRelease(); if (!dragging) interaction(false) },
                    onTap = { change((it.x / size.width).coerceIn(0f, 1f)); finish() },
                )
            }
            .pointerInput(Unit) {
                // Drag start reports the touch-down position at once. Each move uses the pointer's
                // absolute x, not the delta, so the value follows the finger. Cancel also calls
                // finish, so the last reported value stands.
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true; interaction(true); change((it.x / size.width).coerceIn(0f, 1f)) },
                    onDragEnd = { dragging = false; finish(); interaction(false) },
                    onDragCancel = { dragging = false; finish(); interaction(false) },
                ) { pointer, _ -> change((pointer.position.x / size.width).coerceIn(0f, 1f)) }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The full track is primary at 20% alpha; the filled part drawn over it is primary,
        // fraction wide.
        Box(Modifier.fillMaxWidth().height(8.dp).clip(CircleShape).background(primary.copy(alpha = 0.2f)))
        Box(Modifier.fillMaxWidth(fraction).height(8.dp).clip(CircleShape).background(primary))
        // The default marker is drawn inside a box as wide as the default fraction, with the dot
        // at its end. A default of 0.25 on a 200dp track puts the dot's right edge at 50dp, on top
        // of the fill.
        if (defaultValue != null) {
            Box(Modifier.fillMaxWidth(defaultValue.coerceIn(0f, 1f)), contentAlignment = Alignment.CenterEnd) {
                Box(Modifier.size(4.dp).clip(CircleShape).background(MiuixTheme.colorScheme.onSurfaceVariantSummary))
            }
        }
    }
}

/** A row that shows its current choice and opens a popup of all choices when tapped. */
@Composable
fun FluixDropdownPreference(
    title: String,
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
) {
    // The popup's open state is kept only in this composition; choosing an item or dismissing the
    // popup sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = FLUIX_ROW_MIN_HEIGHT)
                .clickable { expanded = true }
                .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                title,
                Modifier.weight(1f),
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface),
            )
            // getOrElse shows empty text for an index outside items, for example -1, instead of
            // throwing.
            BasicText(
                items.getOrElse(selectedIndex) { "" },
                Modifier.padding(start = 12.dp),
                style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary),
            )
        }
        if (expanded) {
            // TopEnd places the popup over the right end of the row's Box. Being focusable lets an
            // outside tap or back call onDismissRequest.
            Popup(alignment = Alignment.TopEnd, onDismissRequest = { expanded = false }, properties = PopupProperties(focusable = true)) {
                val shape = RoundedCornerShape(12.dp)
                // The shadow is drawn before the background, with the same shape; the final clip
                // keeps the items' press ripples inside the rounded corners.
                Column(
                    Modifier
                        .width(200.dp)
                        .shadow(8.dp, shape)
                        .background(if (isSystemInDarkTheme()) FLUIX_POPUP_DARK else FLUIX_POPUP_LIGHT, shape)
                        .clip(shape),
                ) {
                    // The current choice is drawn in primary. A tap closes the popup, then reports
                    // the index, even when it is the current one.
                    items.forEachIndexed { index, item ->
                        BasicText(
                            item,
                            Modifier
                                .fillMaxWidth()
                                .clickable { expanded = false; onSelectedIndexChange(index) }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                            style = MiuixTheme.textStyles.body1.copy(
                                color = if (index == selectedIndex) MiuixTheme.colorScheme.primary else MiuixTheme.colorScheme.onSurface,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** A dialog asking to confirm: a cancel button and a confirm button, red when destructive. */
@Composable
fun FluixConfirmDialog(
    title: String,
    message: AnnotatedString,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "确定",
    destructive: Boolean = false,
) {
    // Buttons appear in list order, cancel first and confirm second. destructive only changes the
    // confirm button's style.
    val actions = listOf(
        FluixDialogAction("取消", FluixDialogButtonStyle.SECONDARY, onClick = onDismiss),
        FluixDialogAction(confirmText, if (destructive) FluixDialogButtonStyle.DESTRUCTIVE else FluixDialogButtonStyle.PRIMARY, onClick = onConfirm),
    )
    // Back and outside taps call onDismiss, the same as cancel. Nothing here hides the dialog, so
    // the caller stops composing it in onDismiss or onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(if (isSystemInDarkTheme()) FLUIX_POPUP_DARK else FLUIX_POPUP_LIGHT)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            BasicText(
                title,
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium),
            )
            BasicText(message, style = MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurface))
            // Each button takes weight(1f), so the two share the width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                actions.forEach { action -> FluixDialogButton(action) }
            }
        }
    }
}

@Composable
private fun RowScope.FluixDialogButton(action: FluixDialogAction) {
    // Each style maps to a background and a text colour; NEUTRAL has a transparent background, so
    // it shows only its label.
    val (background, text) = when (action.style) {
        FluixDialogButtonStyle.PRIMARY -> MiuixTheme.colorScheme.primary to Color.White
        FluixDialogButtonStyle.DESTRUCTIVE -> FLUIX_WARNING to Color.White
        FluixDialogButtonStyle.SECONDARY -> MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.15f) to MiuixTheme.colorScheme.onSurface
        FluixDialogButtonStyle.NEUTRAL -> Color.Transparent to MiuixTheme.colorScheme.onSurface
    }
    // A disabled button halves its background alpha, so SECONDARY goes from 0.15 to 0.075 and
    // transparent stays transparent. Taps are ignored; the text colour does not change.
    Box(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (action.enabled) background else background.copy(alpha = background.alpha * 0.5f))
            .clickable(enabled = action.enabled, onClick = action.onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(action.label, style = MiuixTheme.textStyles.body1.copy(color = text))
    }
}

@Composable
fun FluixAboutAvatar() = ComposableSingletonsAboutScreen.avatarImage()

/** A tappable warning card, e.g. for a module scope that is not fully selected. */
@Composable
fun FluixScopeWarningCard(text: String, onClick: () -> Unit) {
    // The same margins and shape as FluixCard keep it aligned with the cards around it; the inner
    // padding matches a preference row.
    Box(
        Modifier
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .fillMaxWidth()
            .clip(FLUIX_CARD_SHAPE)
            .background(FLUIX_WARNING.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
    ) {
        BasicText(text, style = MiuixTheme.textStyles.body1.copy(color = FLUIX_WARNING))
    }
}

/** Status bar icons dark on the light theme and light on the dark one. */
@Composable
fun FluixStatusBar() {
    // The effect is keyed on the view and the theme, so switching between dark and light reruns
    // it. If the view's context is not an Activity, the safe cast yields null and nothing is set.
    val view = LocalView.current
    val dark = isSystemInDarkTheme()
    DisposableEffect(view, dark) {
        (view.context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark
        }
        // The effect block must end with a DisposableEffectResult, and this call supplies it.
        FluixStatusBarDisposable()
    }
}

/**
 * Paints the page background and turns the platform's overscroll effect off below it, so the
 * pages' own fluixOverscroll is the only one.
 */
@Composable
fun FluixOverscrollHost(content: @Composable () -> Unit) {
    // Child pages draw over the Miuix background colour that this Box paints.
    Box(Modifier.fillMaxSize().background(MiuixTheme.colorScheme.background)) {
        CompositionLocalProvider(LocalOverscrollFactory provides null, content = content)
    }
}

/**
 * Pulling past either end of the scroll moves the content by half the extra drag; letting go
 * springs it back. Goes before verticalScroll(state) of the same state.
 */
fun Modifier.fluixOverscroll(state: ScrollState, offset: MutableFloatState): Modifier = composed {
    // The connection is rebuilt only when the scroll state or the offset holder changes.
    val connection = remember(state, offset) {
        object : NestedScrollConnection {
            /**
             * Example: with the content pulled down by 40px, an upward drag of 30px gives next =
             * 10 and consumes all -30. An upward drag of 60px stops at 0, consumes -40 and leaves
             * -20 for the list to scroll.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                val current = offset.floatValue
                // A drag back toward rest first undoes the pull before the list scrolls.
                if (current == 0f || source != NestedScrollSource.UserInput || available.y * current >= 0f) return Offset.Zero
                val next = if (current > 0f) (current + available.y).coerceAtLeast(0f) else (current + available.y).coerceAtMost(0f)
                offset.floatValue = next
                return Offset(0f, next - current)
            }

            /**
             * Only user drags are counted; a fling reaching the end does not pull. Example: 20px
             * left over at the top adds 10px of offset, and all 20px is reported consumed, so
             * outer scrollers get none of it.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y == 0f) return Offset.Zero
                offset.floatValue += available.y * 0.5f
                return Offset(0f, available.y)
            }

            /**
             * At rest, no velocity is taken and the list flings normally. When pulled, the offset
             * is passed to fluixOverscrollStartRelease and the whole velocity is consumed, so the
             * list does not fling as well.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (offset.floatValue == 0f) return Velocity.Zero
                fluixOverscrollStartRelease(offset)
                return available
            }
        }
    }
    // translationY moves only the drawing, not the layout, so the scroll state's bounds and
    // positions stay as they are while the content is pulled.
    nestedScroll(connection).graphicsLayer { translationY = offset.floatValue }
}
