/*
 * Fetches disabled managed-app entries by delegating entirely to loadDisabledManagedApps.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal fun loadDisabledApps(ctx: Context): List<ManagedAppEntry> = loadDisabledManagedApps(ctx)
