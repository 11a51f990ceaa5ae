/*
 * Opens the hidden-apps folder of the Flyme launcher: starts its home activity with the extras
 * that LauncherHiddenAppsHooks consumes, adding the migrate extra when legacy hidden apps move in.
 */
package dev.ralrolio.flymemod

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

fun openLauncherHiddenApps(context: Context, migrate: Boolean) {
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .setPackage("com.meizu.flyme.launcher")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("flymemod_open_hidden_apps", true)
    if (migrate) intent.putExtra("flymemod_migrate_hidden_apps", true)
    try {
        context.startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        AppLog.log("Flyme launcher not found: $error")
    }
}
