/*
 * Fetches system managed-app entries by delegating entirely to loadSystemManagedApps.
 */
package dev.ralrolio.flymemod

import android.content.Context

internal fun loadSystemApps(ctx: Context): List<ManagedAppEntry> = loadSystemManagedApps(ctx)
