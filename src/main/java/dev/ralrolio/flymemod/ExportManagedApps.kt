/*
 * Writes the export script built from the entries to a content URI and then reports the outcome in
 * a toast on the main thread.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportManagedApps(ctx: Context, uri: Uri, list: List<ManagedAppEntry>) {
    // A missing stream or any write failure counts as a failed export
    val ok = runCatching {
        val stream = ctx.contentResolver.openOutputStream(uri) ?: return@runCatching false
        // The UTF-8 script is written in one call, and use closes the stream even if writing
        // throws.
        stream.use { it.write(buildExportScript(ctx, list).toByteArray(Charsets.UTF_8)) }
        true
    }.getOrDefault(false)
    // The toast is posted on the main thread whichever dispatcher this suspend call runs on.
    withContext(Dispatchers.Main) { showExportToast(ctx, ok) }
}
