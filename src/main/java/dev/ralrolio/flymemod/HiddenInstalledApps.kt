/*
 * Reads installed apps, including system apps only when the flag and the state's current value are
 * both true.
 */
package dev.ralrolio.flymemod

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun readHiddenInstalledApps(
    context: Context,
    fontApplications: Boolean,
    showSystemApplications: MutableState<Boolean>,
) = readInstalledApps(
    context,
    fontApplications && showSystemApplications.value,
)
