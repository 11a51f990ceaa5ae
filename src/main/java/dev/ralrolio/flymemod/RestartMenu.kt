/*
 * The restart button of the top bars. It opens a popup of restart actions, each run as root by
 * RestartUiState.execute; an action with a confirm title asks first in a FluixConfirmDialog.
 */
package dev.ralrolio.flymemod

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Two pieces of state drive the menu: expanded shows the dropdown, and confirming holds an action
 * awaiting the dialog. Picking an entry always closes the dropdown first, then either runs the
 * action or hands it to the dialog.
 */
@Composable
fun RestartMenu() {
    val context = LocalContext.current
    // Resolved here during composition, because the item's onClick lambda later runs outside it,
    // where stringResource cannot be called.
    val zygoteHint = stringResource(R.string.ui_system_font_zygote_hint)
    var expanded by remember { mutableStateOf(false) }
    // Null means no dialog is shown. Both confirm and dismiss reset it to null, and confirm does
    // so before running the action.
    var confirming by remember { mutableStateOf<ActionMenuItem?>(null) }
    // The first entry restarts every app process with zygote: it waits for the fonts, covers the
    // screen meanwhile, and is shown in the warning colour.
    val items = listOf(
        ActionMenuItem(
            "重启系统服务",
            { RestartUiState.execute(context, "setprop ctl.restart zygote", blackout = true, waitForFonts = true) },
            confirmTitle = "重启系统服务",
            confirmText = zygoteHint,
            confirmDestructive = true,
        ),
        ActionMenuItem("重启作用域应用", { RestartUiState.execute(context, "", scopeRestart = true) }),
        ActionMenuItem("重启系统界面", { RestartUiState.execute(context, "kill \$(pidof com.android.systemui)") }),
        ActionMenuItem("重启桌面", { RestartUiState.execute(context, "kill \$(pidof com.meizu.flyme.launcher)") }),
        ActionMenuItem(
            "重启手机",
            { RestartUiState.execute(context, "reboot", blackout = true) },
            confirmTitle = "重启手机",
            confirmText = "手机将立即重启。",
            confirmDestructive = true,
        ),
    )
    Box {
        BasicText(
            "重启",
            Modifier.clickable { expanded = true }.padding(horizontal = 12.dp, vertical = 10.dp),
            style = MiuixTheme.textStyles.body1.copy(color = MiuixTheme.colorScheme.primary),
        )
        if (expanded) {
            // The index passed back is the position in items, because the labels are mapped from
            // items in the same order.
            DisabledAppsDropdown(items.map { it.label }, warningFirst = true, onDismiss = { expanded = false }) { index ->
                expanded = false
                val item = items[index]
                // Only the zygote restart and the phone reboot carry a confirmTitle, so only they
                // go through the dialog; the other three run at once.
                if (item.confirmTitle != null) confirming = item else item.onClick()
            }
        }
    }
    // Placed outside the Box so the dialog does not depend on the dropdown, which is already
    // closed by the time confirming is set.
    confirming?.let { item ->
        FluixConfirmDialog(
            title = item.confirmTitle.orEmpty(),
            message = AnnotatedString(item.confirmText.orEmpty()),
            onConfirm = {
                confirming = null
                item.onClick()
            },
            onDismiss = { confirming = null },
            confirmText = "重启",
            destructive = item.confirmDestructive,
        )
    }
}
