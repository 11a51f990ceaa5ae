/*
 * Reads launcher apps when any of three features needs them; system apps are included only for
 * font applications with the show-system toggle on.
 */
package dev.ralrolio.flymemod

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun launcherAppsResult(
    context: Context,
    navigationApplications: Boolean,
    landscapeGames: Boolean,
    fontApplications: Boolean,
    showSystemApplications: MutableState<Boolean>
): List<HiddenAppEntry> =
    context.readLauncherApps(
        navigationApplications || landscapeGames || fontApplications,
        fontApplications && showSystemApplications.value
    )
