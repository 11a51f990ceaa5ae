/*
 * Shows the apps that are disabled or uninstalled for the current user and lets the user restore
 * them, disable or uninstall system apps from a picker, export the list as a shell script and
 * toggle a hide setting. DisabledAppsScreen owns all the state and switches between the managed
 * list and the system-app picker through the adding flag. Every disable, uninstall or restore goes
 * through performManagedAppOperation. It runs the work on the IO dispatcher, then reloads the
 * lists, and lets only one operation run at a time through operationBusy. The add and export
 * entries first open a confirmation dialog whose hint text is styled by disabledAppsWarningText.
 * The row, menu and dropdown composables below only report taps back to the screen.
 */
package dev.ralrolio.flymemod

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.Annotation
import android.text.Spanned
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.core.net.toUri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Builds the script text by splitting apps on the uninstalled flag: disabled apps get pm
 * disable-user lines and uninstalled ones get pm uninstall -k lines, all for user 0. Each group
 * sits under a comment header holding its localized state label. A group with no apps gets no
 * header. For example, disabled app a plus uninstalled app b gives the shebang, a blank line, a
 * header, one disable-user line for a, a blank line, a header and one uninstall line for b. An
 * empty list yields only the shebang line.
 */
internal fun buildExportScript(ctx: Context, apps: List<ManagedAppEntry>): String =
    buildString {
        append("#!/bin/sh\n")
        // Each app lands in exactly one group, so no package is written twice unless it appears
        // twice in apps.
        val disabledApps = apps.filterNot(ManagedAppEntry::uninstalled)
        val uninstalledApps = apps.filter(ManagedAppEntry::uninstalled)
        if (disabledApps.isNotEmpty()) {
            append("\n# ").append(ctx.getString(R.string.ui_disabled_state)).append('\n')
            disabledApps.forEach { app -> append("adb shell pm disable-user --user 0 ").append(app.pkg).append('\n') }
        }
        if (uninstalledApps.isNotEmpty()) {
            append("\n# ").append(ctx.getString(R.string.ui_user_uninstalled)).append('\n')
            uninstalledApps.forEach { app -> append("adb shell pm uninstall -k --user 0 ").append(app.pkg).append('\n') }
        }
    }

/**
 * Screen state lives in remembered values, so it survives recomposition but resets when the screen
 * leaves composition. The apps list starts as null, which renders as loading, until the first load
 * finishes.
 */
@Composable
fun DisabledAppsScreen(
    ctx: Context,
    onBack: () -> Unit,
    showBack: Boolean = true
) {
    val listState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // True while the system-app picker replaces the managed list; the title, back handling,
    // content and scroll state all switch on it.
    var adding by remember { mutableStateOf(false) }
    // Null means the picker list is still loading; an empty list means loading finished with
    // nothing or failed.
    var systemApps by remember { mutableStateOf<List<ManagedAppEntry>?>(null) }
    // Set for the whole run of one operation; it disables action rows, hides menus and blocks
    // navigation until the operation ends.
    var operationBusy by remember { mutableStateOf(false) }
    // Holds which confirmation dialog is open, or null when none is.
    var warningAction by remember { mutableStateOf<DisabledAppsWarningAction?>(null) }
    // Counter compared by the initial load so a slower first read cannot overwrite a list
    // refreshed by an operation.
    var managedAppsVersion by remember { mutableStateOf(0) }
    val selectorState = rememberScrollState()
    // Each mode keeps its own scroll state, so the managed list keeps its position while the
    // picker is open.
    val currentListState = if (adding) selectorState else listState
    // Overscroll offset shared by both modes; it is reset to zero whenever the mode changes.
    val overscroll = remember { mutableFloatStateOf(0f) }
    var apps by remember { mutableStateOf<List<ManagedAppEntry>?>(null) }

    // Only intercepts back in the picker or during an operation; otherwise back reaches the host's
    // handlers. While busy the press is swallowed, so the user cannot leave mid-operation.
    BackHandler(enabled = adding || operationBusy) {
        if (!operationBusy) adding = false
    }
    // Runs once on entry and reads the managed apps off the main thread.
    LaunchedEffect(Unit) {
        // A newer operation bumps the version; results of older loads are then dropped.
        val loadVersion = managedAppsVersion
        try {
            val loaded = withContext(Dispatchers.IO) { loadDisabledManagedApps(ctx) }
            // Example: the load captures version 0, an operation bumps it to 1 and sets apps
            // itself, so this stale result is skipped.
            if (loadVersion == managedAppsVersion) apps = loaded
        } catch (error: Exception) {
            // Cancellation is rethrown so leaving the screen stops the load instead of showing an
            // error toast.
            if (error is CancellationException) throw error
            if (loadVersion == managedAppsVersion) {
                // Setting an empty list ends the loading state, so the screen shows the no-apps
                // text beside the error toast.
                apps = emptyList()
                showManagedAppsError(ctx, R.string.app_management_read_disabled_failed, error)
            }
        }
    }
    // Re-runs on each mode change. Entering the picker clears any earlier system list to show
    // loading, scrolls to the top and reloads. Leaving only resets the overscroll.
    LaunchedEffect(adding) {
        overscroll.floatValue = 0f
        if (adding) {
            systemApps = null
            selectorState.scrollTo(0)
            try {
                systemApps = withContext(Dispatchers.IO) { loadSystemApps(ctx) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                systemApps = emptyList()
                showManagedAppsError(ctx, R.string.app_management_read_system_failed, error)
            }
        }
    }
    // The document picker is opened with a suggested file name from the export confirmation; the
    // callback receives null when the user cancels.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-sh")
    ) { uri: Uri? ->
        if (uri != null) {
            // The list is read when the picker returns, so it reflects any refresh made while the
            // picker was open.
            val exportedApps = apps.orEmpty()
            scope.launch(Dispatchers.IO) { exportManagedApps(ctx, uri, exportedApps) }
        }
    }

    // Shows a progress toast, runs the operation on IO, then on success reloads the managed list
    // and, if the picker is still open, the system list. A failed action shows the reason in a
    // long toast. A failed refresh after a successful action gets its own error toast and does not
    // undo the success message.
    fun performManagedAppOperation(app: ManagedAppEntry, operation: ManagedAppOperation) {
        // A second request while one is running is dropped rather than queued.
        if (operationBusy) return
        operationBusy = true
        // Bumping the version stops a still-running initial load from replacing the list refreshed
        // below.
        managedAppsVersion++
        Toast.makeText(
            ctx,
            ctx.getString(
                R.string.app_management_progress,
                ctx.getString(operation.titleRes)
            ),
            Toast.LENGTH_SHORT
        ).show()
        // The coroutine belongs to the composition scope, so leaving the screen cancels it.
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    executeManagedAppOperation(ctx, app, operation)
                }
                Toast.makeText(
                    ctx,
                    ctx.getString(R.string.app_management_success),
                    Toast.LENGTH_SHORT
                ).show()
                // Refresh failures are caught here so they are not reported as a failure of the
                // action itself; showManagedAppsError rethrows cancellation.
                try {
                    apps = withContext(Dispatchers.IO) { loadDisabledManagedApps(ctx) }
                    if (adding) systemApps = withContext(Dispatchers.IO) { loadSystemApps(ctx) }
                } catch (error: Exception) {
                    showManagedAppsError(
                        ctx,
                        R.string.app_management_refresh_failed,
                        error
                    )
                }
            } catch (e: Exception) {
                // Cancellation skips the failure toast and propagates, after the finally block has
                // cleared the busy flag.
                if (e is CancellationException) throw e
                // Exceptions without a message fall back to their class name, so the toast always
                // has a reason.
                val reason = e.message ?: e.javaClass.simpleName
                Toast.makeText(
                    ctx,
                    ctx.getString(
                        R.string.app_management_action_failed,
                        ctx.getString(operation.titleRes),
                        reason
                    ),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag never stays
                // set.
                operationBusy = false
            }
        }
    }

    // The top bar title and back button follow the mode; the restart menu is offered only in list
    // mode when idle.
    Scaffold(
        topBar = {
            FluixTopAppBar(
                title = ctx.getString(
                    if (adding) R.string.app_management_select_system
                    else R.string.ui_category_disabled
                ),
                navigationIcon = {
                    if (showBack || adding) {
                        // The button stays visible in the picker even when showBack is false, so
                        // the picker can always be left. Taps are ignored while busy.
                        IconButton(onClick = { if (!operationBusy) if (adding) adding = false else onBack() }) {
                            Icon(
                                MiuixIcons.Back,
                                ctx.getString(R.string.ui_back),
                                Modifier.size(FLUIX_BACK_ICON),
                                MiuixTheme.colorScheme.onSurface
                            )
                        }
                    }
                },
                actions = { if (!adding && !operationBusy) RestartMenu() }
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .fluixOverscroll(currentListState, overscroll)
                .verticalScroll(currentListState)
        ) {
            // Picker mode lists system apps with the state label hidden and only disable and
            // uninstall offered.
            if (adding) {
                FluixSmallTitle(ctx.getString(R.string.app_management_system_apps))
                // Null, empty and filled lists map to the loading text, the no-apps text and the
                // rows.
                systemApps.let { list ->
                    when {
                        list == null -> FluixSmallTitle(ctx.getString(R.string.ui_loading))
                        list.isEmpty() -> FluixSmallTitle(ctx.getString(R.string.ui_no_apps))
                        else -> list.forEachIndexed { index, app ->
                            key(app.pkg) {
                                // The first and last flags let the card row shape the group's
                                // ends; every row after the first is preceded by a divider.
                                FluixCardRow(index == 0, index == list.lastIndex) {
                                    if (index > 0) FluixItemDivider()
                                    // Keyed by package above, each row's open-menu state stays
                                    // with its app when a refresh reorders the list.
                                    ManagedAppActionsRow(app, operationBusy, picking = true) { operation ->
                                        performManagedAppOperation(app, operation)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // These entries never act directly; they only set warningAction, which opens the
                // confirmation dialog below.
                FluixCard {
                    DisabledAppsActionRow(R.string.ui_disabled_apps_add_title, !operationBusy) { warningAction = DisabledAppsWarningAction.ADD }
                    FluixItemDivider()
                    DisabledAppsActionRow(R.string.ui_disabled_apps_export_title, !operationBusy) { warningAction = DisabledAppsWarningAction.EXPORT }
                }
                FluixSmallTitle(ctx.getString(R.string.ui_disabled_settings))
                // The hide toggle keeps its own persisted state and does not depend on the loaded
                // list.
                FluixCard { HideDisabledAppsRow(ctx) }
                FluixSmallTitle(ctx.getString(R.string.ui_disabled_apps))
                // Same loading, empty and filled handling as the picker, with different empty
                // text.
                apps.let { list ->
                    when {
                        list == null -> FluixSmallTitle(ctx.getString(R.string.ui_loading))
                        list.isEmpty() -> FluixSmallTitle(ctx.getString(R.string.ui_no_disabled_apps))
                        else -> list.forEachIndexed { index, app ->
                            key(app.pkg) {
                                FluixCardRow(index == 0, index == list.lastIndex) {
                                    if (index > 0) FluixItemDivider()
                                    // Managed rows offer app info, which opens the system settings
                                    // page, plus restore.
                                    ManagedAppActionsRow(
                                        app = app, busy = operationBusy, onInfo = { openAppDetails(ctx, app.pkg) },
                                        onAction = { operation ->
                                            performManagedAppOperation(app, operation)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Bottom spacer so the last card does not sit against the screen edge.
            Box(Modifier.height(24.dp))
        }
    }

    // The dialog is composed only while an action is pending; confirming or dismissing clears it
    // first.
    warningAction?.let { action ->
        val add = action == DisabledAppsWarningAction.ADD
        FluixConfirmDialog(
            title = ctx.getString(if (add) R.string.ui_disabled_apps_add_title else R.string.ui_disabled_apps_export_title),
            message = disabledAppsWarningText(if (add) R.string.ui_disabled_apps_add_hint else R.string.ui_disabled_apps_export_hint),
            onConfirm = {
                warningAction = null
                if (!operationBusy) {
                    // Busy is checked again on confirm, since an operation may have started after
                    // the dialog opened.
                    if (add) adding = true else {
                        val exportedApps = apps
                        // A list that is still loading (null) or empty gives a toast instead of
                        // opening the file picker.
                        if (exportedApps.isNullOrEmpty()) {
                            Toast.makeText(ctx, ctx.getString(R.string.ui_no_apps_to_export), Toast.LENGTH_SHORT).show()
                        } else exportLauncher.launch("disabled_apps.sh")
                    }
                }
            },
            onDismiss = { warningAction = null },
            confirmText = ctx.getString(R.string.ui_disabled_apps_continue),
            destructive = add
        )
    }
}

/**
 * The switch state is read from preferences once, when the row first composes. Each change updates
 * the local state, writes the preference asynchronously with apply and then notifies observers of
 * ModuleSettings.URI.
 */
@Composable
private fun HideDisabledAppsRow(ctx: Context) {
    var hidden by remember { mutableStateOf(ModuleSettings.preferences(ctx).getBoolean(HIDE_DISABLED_APPS_ITEM.key, false)) }
    FluixSwitchPreference(
        title = stringResource(R.string.ui_hide_in_app_management),
        checked = hidden,
        onCheckedChange = {
            hidden = it
            ModuleSettings.preferences(ctx).edit().putBoolean(HIDE_DISABLED_APPS_ITEM.key, it).apply()
            ctx.contentResolver.notifyChange(ModuleSettings.URI, null)
        }
    )
}

/**
 * A full-width text row; when enabled is false the click is ignored but the text still shows.
 */
@Composable
private fun DisabledAppsActionRow(titleRes: Int, enabled: Boolean, onClick: () -> Unit) {
    BasicText(
        stringResource(titleRes),
        Modifier
            .fillMaxWidth()
            .clickable(enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface)
    )
}

/**
 * Turns a string resource with annotation spans into an AnnotatedString, colouring the ranges
 * marked with the key warning.
 */
@Composable
private fun disabledAppsWarningText(descriptionRes: Int): AnnotatedString {
    // getText keeps the resource's spans, which getString would drop.
    val source = LocalContext.current.resources.getText(descriptionRes)
    return buildAnnotatedString {
        // The builder starts empty and gets the whole text, so the span offsets in source line up
        // one-to-one with the annotated string.
        append(source.toString())
        // Text marked with <annotation warning="..."> in the resource is shown in the warning color.
        (source as? Spanned)?.let { spanned ->
            spanned.getSpans(0, spanned.length, Annotation::class.java).forEach { annotation ->
                if (annotation.key == "warning") addStyle(
                    SpanStyle(color = Color(0xFFE5484D)), spanned.getSpanStart(annotation), spanned.getSpanEnd(annotation)
                )
            }
        }
    }
}

/**
 * The new-task flag lets this start from a non-activity context. Only a missing settings activity
 * is caught, and it is turned into a toast.
 */
private fun openAppDetails(ctx: Context, pkg: String) {
    try {
        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:$pkg".toUri())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(ctx, ctx.getString(R.string.ui_cannot_open_app_settings), Toast.LENGTH_SHORT).show()
    }
}

/**
 * One app row: an optional icon, a name line, an optional package line, an optional description
 * line and, if showState is true, a disabled or uninstalled label at the end.
 */
@Composable
private fun DisabledAppRow(entry: ManagedAppEntry, showState: Boolean = true, onClick: () -> Unit) {
    val secondaryText = MiuixTheme.colorScheme.onSurfaceVariantSummary
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spacer is added only with an icon, so rows without one start their text at the
        // padding.
        entry.icon?.let {
            Image(
                bitmap = it, contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
            )
            Box(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            // A blank label or one equal to the package is ignored. Example: label Camera for
            // package p gives two lines, Camera then p; label p gives the single line p.
            val label = entry.label?.takeIf { it.isNotBlank() && it != entry.pkg }
            BasicText(
                label ?: entry.pkg, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.onSurface)
            )
            if (label != null) {
                BasicText(
                    entry.pkg, Modifier.padding(top = 2.dp),
                    style = MiuixTheme.textStyles.body2.copy(color = secondaryText, fontSize = 12.sp, lineHeight = 16.sp),
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                )
            }
            // The lookup is cached per package; null means no description line.
            val description = remember(entry.pkg) { SystemAppDescriptions.find(entry.pkg) }
            description?.let {
                BasicText(
                    stringResource(it), Modifier.padding(top = 2.dp),
                    style = MiuixTheme.textStyles.body2.copy(color = secondaryText, fontSize = 12.sp, lineHeight = 16.sp),
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1
                )
            }
        }
        // Hidden in the picker, where every listed app is still enabled.
        if (showState) {
            BasicText(
                stringResource(
                    if (entry.uninstalled) R.string.ui_user_uninstalled else R.string.ui_disabled_state
                ),
                Modifier.padding(start = 12.dp),
                style = MiuixTheme.textStyles.body2.copy(color = secondaryText, fontSize = 12.sp, lineHeight = 16.sp)
            )
        }
    }
}

/**
 * Title used in progress and failure toasts; enable and install-existing share the restore title
 * because both undo an earlier action.
 */
@get:StringRes
private val ManagedAppOperation.titleRes: Int
    get() = when (this) {
        ManagedAppOperation.DISABLE -> R.string.app_management_disable
        ManagedAppOperation.UNINSTALL -> R.string.app_management_uninstall
        ManagedAppOperation.ENABLE,
        ManagedAppOperation.INSTALL_EXISTING -> R.string.app_management_restore
    }

/**
 * Error toast helper combining a title with the exception message or its class name. It rethrows
 * cancellation so callers that catch Exception do not swallow it.
 */
private fun showManagedAppsError(
    ctx: Context,
    @StringRes title: Int,
    error: Exception
) {
    if (error is CancellationException) throw error
    val reason = error.message ?: error.javaClass.simpleName
    Toast.makeText(
        ctx,
        ctx.getString(R.string.app_management_error, ctx.getString(title), reason),
        Toast.LENGTH_LONG
    ).show()
}

/**
 * Wraps a row with its action menu. Tapping opens the menu unless busy; in picking mode the menu
 * offers disable and uninstall, otherwise app info and restore.
 */
@Composable
private fun ManagedAppActionsRow(
    app: ManagedAppEntry,
    busy: Boolean,
    picking: Boolean = false,
    onInfo: () -> Unit = {},
    onAction: (ManagedAppOperation) -> Unit
) {
    // If busy turns on while the menu is open, the popup is hidden but expanded stays true, so it
    // shows again once busy clears.
    var expanded by remember { mutableStateOf(false) }
    Box {
        DisabledAppRow(app, showState = !picking) { if (!busy) expanded = true }
        if (expanded && !busy) {
            val ctx = LocalContext.current
            val actions = if (picking) listOf(
                ActionMenuItem(ctx.getString(R.string.app_management_disable), { onAction(ManagedAppOperation.DISABLE) }),
                ActionMenuItem(ctx.getString(R.string.app_management_uninstall), { onAction(ManagedAppOperation.UNINSTALL) })
            ) else listOf(
                ActionMenuItem(ctx.getString(R.string.ui_app_info), onInfo),
                ActionMenuItem(ctx.getString(R.string.app_management_restore), {
                    // Restore picks its operation from the entry: uninstalled apps are reinstalled
                    // for the user, disabled ones are re-enabled.
                    onAction(if (app.uninstalled) ManagedAppOperation.INSTALL_EXISTING else ManagedAppOperation.ENABLE)
                })
            )
            // Labels and actions share the same order, so the selected index picks the matching
            // action; the menu is closed before the action runs.
            DisabledAppsDropdown(
                actions.map { it.label }, onDismiss = { expanded = false }
            ) { expanded = false; actions[it].onClick() }
        }
    }
}

@Composable
internal fun DisabledAppsDropdown(
    items: List<String>,
    warningFirst: Boolean = false,
    onDismiss: () -> Unit,
    onSelected: (Int) -> Unit
) {
    // The popup anchors to the top end of the enclosing row's Box. Being focusable lets outside
    // taps and back presses reach onDismissRequest.
    Popup(alignment = Alignment.TopEnd, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        val shape = RoundedCornerShape(12.dp)
        Column(
            Modifier
                .width(if (warningFirst) 260.dp else 160.dp)
                .shadow(8.dp, shape = shape)
                .background(if (isSystemInDarkTheme()) FLUIX_POPUP_DARK else FLUIX_POPUP_LIGHT, shape)
                .clip(shape)
        ) {
            // With warningFirst the menu is wider and its first item uses the warning colour;
            // every caller here leaves it false.
            items.forEachIndexed { index, item ->
                BasicText(
                    item, Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable { onSelected(index) }
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    style = MiuixTheme.textStyles.body1.copy(
                        color = if (warningFirst && index == 0) Color(0xFFE5484D) else MiuixTheme.colorScheme.onSurface
                    )
                )
            }
        }
    }
}
