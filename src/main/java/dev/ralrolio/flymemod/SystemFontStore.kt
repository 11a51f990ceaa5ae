/*
 * Keeps the font choices for four slots in local preferences and mirrors them, with published font
 * files and a native manifest, into the Xposed remote preferences group. User changes and syncs
 * run one at a time on a single daemon executor. User changes bump a revision counter and record
 * their last failure, which whenReady checks before running its action. select, import and sync
 * follow one order: publish files and prepare the manifest, commit remote preferences, commit
 * local preferences, then schedule mounts.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.graphics.fonts.Font
import android.net.Uri
import android.os.ParcelFileDescriptor
import io.github.libxposed.service.XposedService
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlin.jvm.JvmStatic

object SystemFontStore {
    private const val Group = "system_fonts"
    /**
     * Slot keys double as preference keys; isFont, sync and restoreBackup test against or iterate
     * exactly this list.
     */
    private val slots = listOf(
        ModuleSettings.KEY_SYSTEM_FONT_ZH,
        ModuleSettings.KEY_SYSTEM_FONT_LATIN,
        ModuleSettings.KEY_SYSTEM_FONT_MONO,
        ModuleSettings.KEY_SYSTEM_FONT_EMOJI,
    )

    /**
     * Last non-cancellation error from a user change. It is written by queued tasks and read by
     * whenReady's queued task, so all access happens on the single executor thread.
     */
    private var changeFailure: Throwable? = null

    @Volatile
    private var preparedRevision = 0L
    /**
     * Counted when a change is submitted, not when it finishes, so whenReady sees a change that is
     * still pending.
     */
    private val userRevision = AtomicLong()
    /**
     * A single daemon thread runs queued changes, syncs and readiness checks in submit order and
     * does not keep the process alive.
     */
    private val changes: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "font-settings-sync").apply { isDaemon = true }
    }
    /**
     * Only user changes advance userRevision and set or clear changeFailure; enqueueSync does
     * neither, so a background sync never affects whenReady's checks.
     */
    fun enqueue(change: () -> Unit): Deferred<Unit> = enqueueOperation(true, change)

    fun enqueueSync(change: () -> Unit): Deferred<Unit> = enqueueOperation(false, change)

    private fun enqueueOperation(
        userChange: Boolean,
        change: () -> Unit,
    ): Deferred<Unit> {
        if (userChange) userRevision.incrementAndGet()
        val result = CompletableDeferred<Unit>()
        changes.execute {
            // The returned Deferred completes normally on success and exceptionally with the same
            // error on any failure, including cancellation; only non-cancellation errors are
            // logged.
            runCatching(change).fold({
                if (userChange) changeFailure = null
                result.complete(Unit)
            }, { error ->
                if (error is FontOperation.Cancelled) {
                    if (userChange) changeFailure = null
                } else {
                    if (userChange) changeFailure = error
                    FontFailureLog.record("font settings operation failed", error)
                }
                result.completeExceptionally(error)
            })
        }
        return result
    }

    /**
     * Runs action once every user change submitted so far is prepared. Example: after two enqueue
     * calls userRevision is 2. With preparedRevision still 0, the check queues behind both changes
     * and on success sets preparedRevision to 2. A later call with no new change then starts
     * action at once.
     */
    fun whenReady(context: Context, action: () -> Unit, onFailure: (Throwable) -> Unit) {
        val app = context.applicationContext
        // Captured before queuing, so a change enqueued after this call is not counted as
        // prepared.
        val revision = userRevision.get()
        if (revision == preparedRevision) {
            // The fast path runs action on its own thread rather than the executor, so it does not
            // wait behind queued work.
            Thread(action, "zygote-restart").start()
            return
        }
        changes.execute {
            runCatching {
                // A stored failure from the last user change sends the wrapped error to onFailure,
                // and action does not run.
                changeFailure?.let { error ->
                    throw IllegalStateException("Previous font change failed", error)
                }
                SystemFontMounts.awaitPending(app)
                preparedRevision = revision
            }.fold({ action() }, onFailure)
        }
    }

    fun isFont(key: String) = key in slots

    fun sourcePathKey(key: String) = "${key}_source_path"

    /**
     * Choice value that import stores for a slot: 2 for zh, 3 for latin, 8 for emoji, and 4 for
     * mono or any other key. sync and select compare against it to choose between the cached file
     * and EmojiFontStore.
     */
    fun customIndex(key: String): Int = when (key) {
        ModuleSettings.KEY_SYSTEM_FONT_ZH -> 2
        ModuleSettings.KEY_SYSTEM_FONT_EMOJI -> SystemFontHooks.CUSTOM_EMOJI
        ModuleSettings.KEY_SYSTEM_FONT_LATIN -> 3
        else -> 4
    }

    private fun directory(context: Context): File {
        // Device-protected storage is readable before the user unlocks the device. check throws
        // IllegalStateException if the directory is missing and cannot be created.
        val directory = File(context.createDeviceProtectedStorageContext().filesDir, "system_fonts")
        check(directory.isDirectory || directory.mkdirs())
        return directory
    }

    private fun cache(context: Context, key: String) = File(directory(context), "$key.font")

    /**
     * Requires the application object to be a CameraSettingsBridge, uses the first connected
     * service, and throws when none is connected.
     */
    private fun service(context: Context): XposedService =
        (context.applicationContext as CameraSettingsBridge).xposedServices().firstOrNull()
            ?: throw IllegalStateException("Xposed service unavailable")

    /**
     * Rewrites stored values in place: zh 1 becomes 0, and emoji 5 or 6 becomes 7. An unset emoji
     * key reads as 7 and so writes nothing.
     */
    fun migrateChoices(context: Context) {
        val prefs = ModuleSettings.preferences(context)
        if (prefs.getInt(ModuleSettings.KEY_SYSTEM_FONT_ZH, 0) == 1) {
            check(prefs.edit().putInt(ModuleSettings.KEY_SYSTEM_FONT_ZH, 0).commit())
        }
        val emoji = prefs.getInt(ModuleSettings.KEY_SYSTEM_FONT_EMOJI, SystemFontHooks.DEFAULT_EMOJI)
        if (emoji in 5..6) {
            check(
                prefs.edit()
                    .putInt(ModuleSettings.KEY_SYSTEM_FONT_EMOJI, SystemFontHooks.DEFAULT_EMOJI)
                    .commit()
            )
        }
    }

    /**
     * Gives Java callers a static entry point; the sync is queued without advancing userRevision.
     */
    @JvmStatic
    fun enqueueSync(context: Context, service: XposedService) {
        enqueueSync { sync(context.applicationContext, service) }
    }

    @Synchronized
    fun sync(context: Context, service: XposedService) {
        migrateChoices(context)
        val local = ModuleSettings.preferences(context)
        val remote = service.getRemotePreferences(Group)
        val editor = remote.edit()
        for (slot in slots) {
            val choice = local.getInt(slot, SystemFontHooks.defaultChoice(slot))
            if (
                slot == ModuleSettings.KEY_SYSTEM_FONT_EMOJI &&
                (choice == 0 || choice == SystemFontHooks.DEFAULT_EMOJI)
            ) {
                editor.remove("${slot}_file").putInt(slot, choice)
                continue
            }
            // Example: emoji choice 3 is neither 0, 7 nor customIndex 8, so EmojiFontStore.obtain
            // supplies the file. Choice 8 uses the imported cache.
            val source = if (
                slot == ModuleSettings.KEY_SYSTEM_FONT_EMOJI && choice > 0 && choice != customIndex(slot)
            ) {
                EmojiFontStore.obtain(context, choice)
            } else {
                cache(context, slot)
            }
            if (source.isFile) {
                editor.putString("${slot}_file", publish(service, slot, source))
            }
            editor.putInt(slot, choice)
        }
        val manifest = NativeFontBridge.prepare(context, service)
        editor.putString("native_manifest", manifest)
        check(editor.commit()) { "Cannot save font settings" }
        // Mounts are scheduled only after the commit, so they are given the manifest that was just
        // saved.
        SystemFontMounts.schedule(context, service, manifest)
    }

    @Synchronized
    fun select(context: Context, key: String, value: Int) {
        val connectedService = (context.applicationContext as CameraSettingsBridge).xposedServices().firstOrNull()
        if (
            key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI &&
            value == 0 &&
            connectedService == null
        ) {
            // Without a connected service only the local choice is stored.
            check(
                ModuleSettings.preferences(context).edit()
                    .putInt(key, value)
                    .remove(sourcePathKey(key))
                    .commit()
            )
            return
        }
        if (
            key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI &&
            value == SystemFontHooks.DEFAULT_EMOJI
        ) {
            val service = connectedService
                ?: throw IllegalStateException("Xposed service unavailable")
            val manifest = NativeFontBridge.prepare(context, service, key, value)
            val remote = service.getRemotePreferences(Group)
            // current() is nullable, so the safe calls skip progress marking when no operation is
            // active.
            val operation = FontOperation.current()
            operation?.beginApplying()
            check(
                remote.edit()
                    .putInt(key, value)
                    .remove("${key}_file")
                    .putString("native_manifest", manifest)
                    .commit()
            ) { "Cannot save font settings" }
            check(
                ModuleSettings.preferences(context).edit()
                    .putInt(key, value)
                    .remove(sourcePathKey(key))
                    .commit()
            )
            // Wait for the mount cycle before returning.
            SystemFontMounts.schedule(context, service, manifest)
            SystemFontMounts.awaitPending(context)
            operation?.complete()
            return
        }
        val service = connectedService
            ?: throw IllegalStateException("Xposed service unavailable")
        // Same test as sync. Non-emoji keys and the emoji customIndex publish nothing here, and
        // their existing _file entry stays in place.
        val generatedEmoji = if (
            key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI && value > 0 && value != customIndex(key)
        ) {
            EmojiFontStore.obtain(context, value)
        } else {
            null
        }
        val remoteFile = generatedEmoji?.let { publish(service, key, it) }
        val manifest = NativeFontBridge.prepare(context, service, key, value)
        val remote = service.getRemotePreferences(Group)
        val operation = FontOperation.current()
        val editor = remote.edit().putInt(key, value).putString("native_manifest", manifest)
        if (remoteFile != null) {
            editor.putString("${key}_file", remoteFile)
        } else if (key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI && value == 0) {
            editor.remove("${key}_file")
        }
        // Publishing and manifest preparation come before this mark, so a failure there leaves
        // both preference sets unchanged.
        operation?.beginApplying()
        check(editor.commit()) { "Cannot save font settings" }
        // The remote preferences are written first; the local copy mirrors them.
        check(ModuleSettings.preferences(context).edit().putInt(key, value).commit())
        SystemFontMounts.schedule(context, service, manifest)
        SystemFontMounts.awaitPending(context)
        operation?.complete()
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    @Synchronized
    fun import(context: Context, key: String, uri: Uri) {
        require(isFont(key))
        val service = service(context)
        val temporary = File.createTempFile("import-", ".font", directory(context))
        var backup: File? = null
        var replaced = false
        var committed = false
        try {
            FontOperation.report(FontOperation.Step.READ_IMPORT, uri.toString())
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input)
                FontOperation.track(input)
                FileOutputStream(temporary).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    // 256 shl 20 is 268435456 bytes (256 MiB) for emoji; 100 shl 20 is 100 MiB
                    // otherwise. The limit is checked before each write, so the chunk that crosses
                    // it is never written.
                    val limit = if (key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI) 256L shl 20 else 100L shl 20
                    while (true) {
                        FontOperation.check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        if (copied > limit) throw IllegalArgumentException("Font exceeds size limit")
                        out.write(buffer, 0, read)
                    }
                    // Syncs the copy to disk before it is parsed and renamed into the cache.
                    out.fd.sync()
                }
            }
            FontOperation.check()
            FontOperation.report(FontOperation.Step.PARSE_FONT, uri.toString())
            val faces = FontFileInfo.read(temporary)
            // A collection passes if any one face is monospace for mono, or color for emoji.
            if (key == ModuleSettings.KEY_SYSTEM_FONT_MONO && faces.none { it.monospace }) {
                throw NotMonospaceFontException()
            }
            if (key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI && faces.none { it.color }) {
                throw NotColorEmojiFontException()
            }
            // Font.Builder.build throws for a face the platform cannot load, so bad files fail
            // before anything is saved.
            for (face in faces) {
                Font.Builder(temporary).setTtcIndex(face.index).build()
            }
            val remote = service.getRemotePreferences(Group)
            // Read before publishing so the old remote file can be deleted once the new name is
            // committed.
            val previousRemoteFile = remote.getString("${key}_file", null)
            val remoteFile = publish(service, key, temporary)
            val manifest = NativeFontBridge.prepare(context, service, key, customIndex(key), temporary)
            val final = cache(context, key)
            FontOperation.report(FontOperation.Step.SAVE_FONT, final.name)
            if (final.exists()) {
                backup = File.createTempFile("previous-", ".font", directory(context))
                final.copyTo(backup, overwrite = true)
            }
            val operation = FontOperation.current()
            operation?.beginApplying()
            check(temporary.renameTo(final)) { "Cannot save font" }
            replaced = true
            check(
                remote.edit()
                    .putString("${key}_file", remoteFile)
                    .putInt(key, customIndex(key))
                    .putString("native_manifest", manifest)
                    .commit()
            ) { "Cannot save font settings" }
            committed = true
            check(
                ModuleSettings.preferences(context).edit()
                    .putInt(key, customIndex(key))
                    .putString(sourcePathKey(key), uri.toString())
                    .commit()
            )
            SystemFontMounts.schedule(context, service, manifest)
            // Identical content hashes to the same name, so re-importing the same font skips
            // deletion. Delete errors are ignored because the new settings are already committed.
            if (previousRemoteFile != null && previousRemoteFile != remoteFile) {
                runCatching { service.deleteRemoteFile(previousRemoteFile) }
            }
        } catch (error: Throwable) {
            // Once the remote commit succeeds, the new cache matches the remote state and is kept
            // even if a later step fails.
            if (replaced && !committed) {
                backup?.let { saved ->
                    check(saved.renameTo(cache(context, key))) { "Cannot restore previous font" }
                } ?: cache(context, key).delete()
            }
            backup?.delete()
            temporary.delete()
            throw error
        }
        backup?.delete()
        temporary.delete()
        // Wait for the scheduled mount cycle before completing the operation.
        SystemFontMounts.awaitPending(context)
        FontOperation.current()?.complete()
    }

    /**
     * Names the remote file by slot key plus the SHA-256 of its content, for example
     * system_font_zh_ followed by 64 hex digits and .font. The upload is skipped when that name is
     * already listed. Any failed write deletes the partial remote file before rethrowing.
     */
    private fun publish(service: XposedService, key: String, local: File): String {
        FontOperation.report(FontOperation.Step.PUBLISH_FONT, local.name)
        val digest = MessageDigest.getInstance("SHA-256")
        local.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                FontOperation.check()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff maps signed bytes to 0..255, so every byte gives exactly two hex
        // digits; byte -1 becomes ff.
        val checksum = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val name = "${key}_$checksum.font"
        if (name in service.listRemoteFiles()) return name
        try {
            ParcelFileDescriptor.AutoCloseOutputStream(service.openRemoteFile(name)).use { output ->
                output.channel.truncate(0)
                output.channel.position(0)
                local.inputStream().use { input -> FontOperation.copy(input, output) }
                output.fd.sync()
            }
            return name
        } catch (error: Exception) {
            runCatching { service.deleteRemoteFile(name) }
            throw error
        }
    }

    class NotMonospaceFontException : IllegalArgumentException()
    class NotColorEmojiFontException : IllegalArgumentException()

    @Synchronized
    fun restoreBackup(
        context: Context,
        values: Map<String, Any>,
        services: List<XposedService>,
    ) {
        val preferences = ModuleSettings.preferences(context)
        val editor = preferences.edit()
        for ((key, value) in values) {
            when {
                // Entries with other keys or value types are ignored.
                isFont(key) && value is Int -> editor.putInt(key, value)
                key.endsWith("_source_path") && value is String -> editor.putString(key, value)
            }
        }
        check(editor.commit()) { "Cannot restore font preferences" }

        for (key in slots) {
            // Slots absent from the backup, or not holding an Int, keep their current values.
            val choice = values[key] as? Int ?: continue
            if (choice != customIndex(key)) continue
            val source = values[sourcePathKey(key)] as? String
            val imported = source != null && runCatching {
                val uri = Uri.parse(source)
                importBackupFile(context, key, uri)
            }.onFailure { FontFailureLog.record("custom font source unavailable for $key", it) }
                .isSuccess
            val hasCache = imported || cache(context, key).isFile
            if (!hasCache) {
                // A custom choice without a cached font falls back to the default choice.
                val fallback = defaultLocalChoice(key)
                preferences.edit().putInt(key, fallback).remove(sourcePathKey(key)).commit()
            }
        }

        for (service in services) sync(context, service)
        /**
         * Waits once after all syncs, since each sync only schedules mounts.
         */
        if (services.isNotEmpty()) SystemFontMounts.awaitPending(context)
    }

    /**
     * Fallback choices: emoji 7, mono -1, zh and latin 0.
     */
    private fun defaultLocalChoice(key: String) = when (key) {
        ModuleSettings.KEY_SYSTEM_FONT_EMOJI -> SystemFontHooks.DEFAULT_EMOJI
        ModuleSettings.KEY_SYSTEM_FONT_MONO -> -1
        else -> 0
    }

    @Throws(IOException::class)
    private fun importBackupFile(context: Context, key: String, uri: Uri) {
        val temporary = File.createTempFile("restore-", ".font", directory(context))
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "Font source is unavailable" }
                temporary.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            val faces = FontFileInfo.read(temporary)
            if (key == ModuleSettings.KEY_SYSTEM_FONT_MONO && faces.none { it.monospace }) {
                throw NotMonospaceFontException()
            }
            if (key == ModuleSettings.KEY_SYSTEM_FONT_EMOJI && faces.none { it.color }) {
                throw NotColorEmojiFontException()
            }
            for (face in faces) Font.Builder(temporary).setTtcIndex(face.index).build()
            val final = cache(context, key)
            val backup = if (final.isFile) File.createTempFile("backup-", ".font", directory(context)) else null
            if (backup != null) final.copyTo(backup, overwrite = true)
            try {
                check(temporary.renameTo(final)) { "Cannot save font" }
            } catch (error: Throwable) {
                // If the rename fails, the copy of the previous cache is moved back; the finally
                // block then deletes it only if that move did not happen.
                if (backup != null && backup.isFile) backup.renameTo(final)
                throw error
            } finally {
                backup?.delete()
            }
        } finally {
            temporary.delete()
        }
    }
}
