/*
 * Runs package-manager listings and app operations through a root shell and turns their text
 * output into ManagedAppEntry lists for display. Each loader sends one su command that chains
 * several pm list calls with separator echoes between them. It splits the combined output back
 * into sections, parses each section through AppManagementPolicy, and builds entries with labels
 * and 64-pixel icons read from the APK paths. Both loaders finish in sortManagedApps, and every
 * failure surfaces as a thrown exception carrying the pm output or a localized message.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.text.Collator

/**
 * Closes stdin so the command sees end of input, and reads all merged stdout and stderr before
 * waitFor so a full pipe cannot stall the child; a nonzero exit throws IllegalStateException with
 * the trimmed output, or with an exit-code message when the output is empty.
 */
private fun runManagedAppCommand(ctx: Context, command: String): String {
    val process = ProcessBuilder("su", "-c", command)
        .redirectErrorStream(true)
        .start()
    try {
        process.outputStream.close()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val status = process.waitFor()
        if (status != 0) {
            error(output.trim().ifEmpty { ctx.getString(R.string.app_management_exit_error, status) })
        }
        return output
    } finally {
        // Runs even when reading fails or the status check throws, so the shell process is never
        // left behind.
        process.destroy()
    }
}

/**
 * Rewraps parse failures as IllegalStateException with a localized message, so callers catch one
 * exception type for both command and parse errors.
 */
private fun parseManagedPackages(ctx: Context, output: String): List<ManagedPackage> =
    try {
        AppManagementPolicy.parsePackages(output)
    } catch (error: IllegalArgumentException) {
        throw IllegalStateException(
            ctx.getString(R.string.app_management_invalid_list, error.message.orEmpty()),
            error
        )
    }

fun loadDisabledManagedApps(ctx: Context): List<ManagedAppEntry> {
    val user = 0
    val separator = "---FLYMEMOD-APPS---"
    // The && chaining stops at the first failing pm call, which leaves fewer than three sections
    // and trips the size check below.
    val output = runManagedAppCommand(
        ctx,
        "pm list packages -f -d --user $user && echo $separator && " +
            "pm list packages -f -u --user $user && echo $separator && " +
            "pm list packages -f --user $user"
    )

    // Starts with one builder and opens a new one at each separator line, so two separators give
    // three sections: disabled, all including uninstalled, and installed.
    val sections = mutableListOf(StringBuilder())
    output.lineSequence().forEach { line ->
        if (line.trim() == separator) sections += StringBuilder() else sections.last().appendLine(line)
    }
    if (sections.size != 3) {
        error(ctx.getString(R.string.app_management_invalid_list, output.trim()))
    }

    // The destructuring order must match the order of the pm calls in the command above.
    val lists = sections
        .map { parseManagedPackages(ctx, it.toString()) }
        .let { (disabled, all, installed) ->
            AppManagementPolicy.partition(disabled, all, installed)
        }
    return sortManagedApps(
        ctx,
        lists.disabled.map { managedAppEntry(ctx, it, uninstalled = false) } +
            lists.uninstalled.map { managedAppEntry(ctx, it, uninstalled = true) }
    )
}

/** Lists the system packages and marks the ones that are disabled. */
fun loadSystemManagedApps(ctx: Context): List<ManagedAppEntry> {
    val user = 0
    val separator = "---FLYMEMOD-DISABLED---"
    val output = runManagedAppCommand(
        ctx,
        "pm list packages -f -s --user $user && echo $separator && " +
            "pm list packages -f -d -s --user $user"
    )
    // With limit 2, only the first separator splits the output: the system list comes before it
    // and the disabled system list after it.
    val parts = output.split(separator, limit = 2)
    if (parts.size != 2) {
        error(ctx.getString(R.string.app_management_invalid_list, output.trim()))
    }
    // Collected into a set so that each system package's disabled flag is a single membership
    // lookup.
    val disabled = parseManagedPackages(ctx, parts[1])
        .mapTo(mutableSetOf()) { it.packageName }
    return sortManagedApps(
        ctx,
        parseManagedPackages(ctx, parts[0]).map { app ->
            managedAppEntry(ctx, app, uninstalled = false).copy(
                disabled = app.packageName in disabled
            )
        }
    )
}

/** Runs the operation's command and checks that `pm` reported success. */
fun executeManagedAppOperation(
    ctx: Context,
    app: ManagedAppEntry,
    operation: ManagedAppOperation,
) {
    val output = runManagedAppCommand(ctx, operation.command(app.pkg))
    // An exit status of zero is not enough on its own, because the operation must also accept the
    // output; otherwise the trimmed output, or a generic message, is thrown.
    if (!operation.succeeded(app.pkg, output)) {
        error(output.trim().ifEmpty { ctx.getString(R.string.app_management_no_success) })
    }
}

private fun sortManagedApps(ctx: Context, apps: List<ManagedAppEntry>): List<ManagedAppEntry> {
    val collator = Collator.getInstance(ctx.resources.configuration.locales[0])
    // Unlabelled apps sort by package name, and equal labels fall back to the package name, so two
    // apps labelled Camera keep a stable order.
    return apps.sortedWith { a, b ->
        collator.compare(a.label ?: a.pkg, b.label ?: b.pkg).takeIf { it != 0 }
            ?: a.pkg.compareTo(b.pkg)
    }
}

/**
 * Reads the label and icon from the APK file itself, and sets the source dirs so resources resolve
 * from that path; any failure yields a null label with the default icon, or no icon at all.
 */
private fun managedAppEntry(ctx: Context, pkg: ManagedPackage, uninstalled: Boolean): ManagedAppEntry {
    val pm = ctx.packageManager
    return runCatching {
        val info = pm.getPackageArchiveInfo(pkg.apkPath, 0)?.applicationInfo?.also { appInfo ->
            appInfo.sourceDir = pkg.apkPath
            appInfo.publicSourceDir = pkg.apkPath
        }
        // Blank labels become null so that sorting uses the package name instead.
        val label = info?.let { pm.getApplicationLabel(it).toString() }.orEmpty().ifBlank { null }
        val icon = runCatching {
            pm.getApplicationIcon(info ?: return@runCatching pm.defaultActivityIcon)
        }.getOrElse { pm.defaultActivityIcon }
        ManagedAppEntry(pkg.packageName, label, uninstalled, managedIcon(icon))
    }.getOrElse {
        ManagedAppEntry(
            pkg.packageName,
            null,
            uninstalled,
            runCatching { managedIcon(pm.defaultActivityIcon) }.getOrNull()
        )
    }
}

private fun managedIcon(drawable: Drawable): ImageBitmap {
    // Rasterizes the icon into a fixed 64x64 ARGB bitmap, with the drawable's bounds stretched to
    // fill it.
    val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
    drawable.setBounds(0, 0, 64, 64)
    drawable.draw(Canvas(bitmap))
    bitmap.prepareToDraw()
    return bitmap.asImageBitmap()
}
