/*
 * Shows a short toast reporting whether an export succeeded or failed.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.widget.Toast

internal fun showExportToast(ctx: Context, ok: Boolean) {
    // The message is a localized string resource picked by the ok flag.
    val msg = if (ok) {
        ctx.getString(R.string.ui_exported)
    } else {
        ctx.getString(R.string.ui_export_failed)
    }
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}
