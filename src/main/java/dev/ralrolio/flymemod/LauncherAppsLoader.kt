/*
 * Loads launcher apps via readLauncherApps. The first flag is true if any of the three options is
 * on; the second needs font applications plus the show-system state, read at call time.
 */
package dev.ralrolio.flymemod

import android.content.Context
import androidx.compose.runtime.MutableState

internal class LauncherAppsLoader(
    private val context: Context,
    private val navigationApplications: Boolean,
    private val landscapeGames: Boolean,
    private val fontApplications: Boolean,
    private val showSystemApplicationsState: MutableState<Boolean>
) {
    suspend operator fun invoke(): List<HiddenAppEntry> = readLauncherApps(
        context,
        navigationApplications || landscapeGames || fontApplications,
        fontApplications && showSystemApplicationsState.value
    )
}
