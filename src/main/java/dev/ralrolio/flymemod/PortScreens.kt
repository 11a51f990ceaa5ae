/*
 * Draws the screen where the user sees captured notifications and switches each one between hidden
 * and visible. `HiddenNotificationsScreen` collects `HiddenNotificationsService.state` and asks
 * the service to refresh when it first enters composition and again on every resume. It re-checks
 * listener access at those same points. Entries are split into a hidden section and then a visible
 * section, and each row calls `toggle`, which flips its hidden flag. The private Port helpers give
 * these screens a scaffold with a back button, tappable action rows and themed text.
 */
package dev.ralrolio.flymemod

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Secondary text uses the smaller `body2` style in the summary colour, and primary text uses
 * `body1` in `onSurface`, so callers only pick a flag.
 */
@Composable
private fun PortText(text: String, secondary: Boolean = false, modifier: Modifier = Modifier) {
    val style =
        if (secondary) {
            MiuixTheme.textStyles.body2.copy(color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        } else {
            MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface)
        }
    BasicText(text = text, style = style, modifier = modifier)
}

/**
 * The Scaffold padding keeps the list clear of the top bar, and the 24dp bottom padding leaves
 * room after the last item. Callers add rows through the `LazyListScope` lambda.
 */
@Composable
private fun PortPage(title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    Scaffold(
        topBar = { FluixTopAppBar(title = title, navigationIcon = { IconButton(onBack) { ComposableSingletonsPortScreens.backIcon() } }) },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
            content = content,
        )
    }
}

/**
 * The click target covers the whole padded column. With the default empty summary, the row shows
 * only its title.
 */
@Composable
private fun PortAction(title: String, summary: String = "", enabled: Boolean = true, onClick: () -> Unit) {
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PortText(title)
        if (summary.isNotEmpty()) PortText(summary, secondary = true)
    }
}

@Composable
fun HiddenNotificationsScreen(context: Context, onBack: () -> Unit) {
    // Each emission of the service state flow recomposes the screen with the new entries, flags
    // and error.
    val state by HiddenNotificationsService.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Access can only change in system settings, outside this screen. For that reason the value is
    // re-read on resume rather than on every recomposition.
    var enabled by remember { mutableStateOf(HiddenNotificationsService.hasAccess(context)) }
    // Keying on the lifecycle removes the observer and adds it again if the owner changes.
    // `onDispose` detaches it when the screen leaves composition.
    DisposableEffect(lifecycle) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    enabled = HiddenNotificationsService.hasAccess(context)
                    HiddenNotificationsService.refresh(context)
                }
            }
        lifecycle.addObserver(observer)
        // Refreshing here loads the data when the screen first appears, without waiting for a
        // resume event.
        HiddenNotificationsService.refresh(context)
        onDispose { lifecycle.removeObserver(observer) }
    }

    PortPage(context.getString(R.string.ui_category_hidden_notifications), onBack) {
        // The card shows when access is missing or when the service reports no connection. For
        // example, access that is granted while the listener is still unbound keeps the card
        // visible.
        if (!enabled || !state.connected) {
            item {
                FluixCard {
                    // Remembering the lambda per context hands `PortAction` the same click handler
                    // across recompositions.
                    val open = remember(context) {
                        {
                            // NEW_TASK lets this start from a non-Activity context. If the
                            // settings screen cannot be launched, the `RuntimeException` is turned
                            // into a long toast instead of a crash.
                            try {
                                context.startActivity(
                                    android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                )
                            } catch (_: RuntimeException) {
                                android.widget.Toast.makeText(
                                    context,
                                    R.string.hidden_notifications_settings_failed,
                                    android.widget.Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                    PortAction(
                        title = context.getString(R.string.hidden_notifications_permission),
                        summary = context.getString(R.string.hidden_notifications_permission_hint),
                        onClick = open,
                    )
                }
            }
        }
        item {
            FluixCard {
                // This calls the same refresh as the resume handler. The list updates only through
                // the service state flow.
                val refresh = remember(context) { { HiddenNotificationsService.refresh(context) } }
                PortAction(context.getString(R.string.hidden_notifications_refresh), onClick = refresh)
            }
        }
        // The error is a string resource id, resolved here into a small title line.
        state.error?.let { error -> item { FluixSmallTitle(context.getString(error)) } }
        // The hidden section is emitted first, then the visible one. Each header is always shown,
        // even when its section has no rows.
        for (hidden in listOf(true, false)) {
            val rows = state.entries.filter { it.hidden == hidden }
            item {
                FluixSmallTitle(
                    context.getString(
                        if (hidden) R.string.hidden_notifications_hidden
                        else R.string.hidden_notifications_visible,
                    ),
                )
            }
            // The empty message waits for `loaded`, so an initial fetch that has not finished does
            // not show "none" for either section.
            if (state.loaded && rows.isEmpty()) {
                item {
                    FluixSmallTitle(
                        context.getString(
                            if (hidden) R.string.hidden_notifications_no_hidden
                            else R.string.hidden_notifications_no_visible,
                        ),
                    )
                }
            }
            // Both sections share one LazyColumn, so `entry.key` must be unique across all
            // entries. Rows are disabled while a global update or this entry's own update is
            // running. A tap requests the opposite hidden flag.
            itemsIndexed(rows, key = { _, entry -> entry.key }) { _, entry ->
                HiddenNotificationRow(
                    ctx = context,
                    entry = entry,
                    enabled = state.busyKey == null,
                    busy = entry.key == state.busyKey,
                    onClick = { HiddenNotificationsService.toggle(entry) },
                )
            }
        }
    }
}

/**
 * Lays out one entry: an optional icon, then three text lines (title, text, app and channel), then
 * a state label on the right. The label switches to "processing" while `busy` is true.
 */
@Composable
private fun HiddenNotificationRow(
    ctx: Context,
    entry: HiddenNotificationEntry,
    enabled: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val actionText = ctx.getString(
        if (entry.hidden) R.string.hidden_notifications_restore
        else R.string.hidden_notifications_hide,
    )
    // The fallback title is recomputed only when the key, channel id or channel name changes, not
    // on every recomposition.
    val fallbackTitle = remember(ctx, entry.key, entry.channelId, entry.channelName) {
        hiddenNotificationFallbackTitle(ctx, entry)
    }
    // The channel label falls back in order: the channel name, then the fallback title, then the
    // unknown-channel string, skipping any value that is blank.
    val channelName = entry.channelName
        .ifBlank { fallbackTitle }
        .ifBlank { ctx.getString(R.string.hidden_notifications_unknown_channel) }
    // This string fills the channel format with an empty name and the notification id. It is shown
    // at the right end of the bottom line.
    val idText = ctx.getString(R.string.hidden_notifications_channel, "", entry.notificationId)
    val secondaryStyle = MiuixTheme.textStyles.body2.copy(
        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(
                    enabled = enabled,
                    onClickLabel = actionText,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, the text column starts at the row padding with no 12dp gap.
        entry.icon?.let { notificationIcon ->
            Image(
                bitmap = notificationIcon.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)),
            )
            Box(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            // An app name equal to the package name is dropped, so the bare package string is not
            // shown as a label.
            val displayAppName = entry.appName.takeIf { it != entry.packageName }.orEmpty()
            // Title, then fallback title, then a placeholder or the app/channel name
            val primary = entry.title.takeUnless(String?::isNullOrBlank)
                ?: fallbackTitle.takeUnless(String::isBlank)
                ?: if (!entry.posted && entry.text.isNullOrBlank()) {
                    ctx.getString(R.string.hidden_notifications_content_unrecorded)
                } else {
                    displayAppName.ifBlank { channelName }
                }
            BasicText(
                text = primary,
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The body line appears only for non-blank text, so rows without text are shorter.
            entry.text?.takeUnless(String?::isNullOrBlank)?.let { text ->
                BasicText(
                    text = text,
                    modifier = Modifier.padding(top = 2.dp),
                    style = secondaryStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // For example, app "Mail" and channel "Updates" give "Mail · Updates". With no
                // usable app name, only the channel is shown.
                val appChannel = if (displayAppName.isBlank()) channelName else "$displayAppName · $channelName"
                BasicText(
                    text = appChannel,
                    modifier = Modifier.weight(1f, fill = false),
                    style = secondaryStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Turning off wrapping keeps the id text on one line at its natural width.
                BasicText(text = idText, style = secondaryStyle, softWrap = false, maxLines = 1)
            }
        }
        // Busy takes precedence, so an entry being updated shows "processing" whatever its current
        // hidden flag is.
        val stateText = ctx.getString(
            when {
                busy -> R.string.hidden_notifications_processing
                entry.hidden -> R.string.hidden_notifications_state_hidden
                else -> R.string.hidden_notifications_state_visible
            },
        )
        BasicText(text = stateText, modifier = Modifier.padding(start = 12.dp), style = secondaryStyle)
    }
}
