/*
 * Runs one operation on one managed app by delegating to executeManagedAppOperation.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal fun performManagedAppOperation(
    ctx: Context,
    app: ManagedAppEntry,
    op: ManagedAppOperation,
) {
    executeManagedAppOperation(ctx, app, op)
}
