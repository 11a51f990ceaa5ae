/*
 * Builds replacement font configuration for the device's native font stack and publishes every
 * piece as a content-addressed remote file through the Xposed service. prepare walks four font
 * roles, takes each role's choice from module preferences or from an override, publishes the
 * chosen font bytes and records one link list per role. It then rewrites each stock font XML found
 * on the device from a cached snapshot returned by original, and publishes the results. A
 * tab-separated manifest maps device paths to remote names, and its own remote name is returned.
 * One shared set of remote names lets each unique content be uploaded only once.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.os.Build
import android.os.ParcelFileDescriptor
import io.github.libxposed.service.XposedService
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

internal object NativeFontBridge {
    /**
     * When property equals overrideKey, overrideValue replaces the stored preference and must be
     * non-null, or the call throws. overrideFile replaces the stored custom font file only when
     * that value is the custom index.
     */
    fun prepare(
        context: Context,
        service: XposedService,
        overrideKey: String? = null,
        overrideValue: Int? = null,
        overrideFile: File? = null
    ): String {
        val deviceContext = context.createDeviceProtectedStorageContext()
        val temporary = File(deviceContext.cacheDir, "native_font_metadata").apply {
            check(isDirectory || mkdirs()) { "Check failed." }
        }
        val preferences = ModuleSettings.preferences(context)
        // This set is mutated as uploads succeed, so later publish calls in the same run see names
        // written earlier and skip them.
        val existing = service.listRemoteFiles().toMutableSet()
        // A linked map keeps manifest lines in insertion order: font files first, then rewritten
        // configs.
        val mappings = linkedMapOf<String, String>()
        val systemLinks = linkedMapOf<String, List<FontOverlayXml.Source>>()
        for ((role, property) in listOf(
            "zh" to ModuleSettings.KEY_SYSTEM_FONT_ZH,
            "latin" to ModuleSettings.KEY_SYSTEM_FONT_LATIN,
            "mono" to ModuleSettings.KEY_SYSTEM_FONT_MONO,
            "emoji" to ModuleSettings.KEY_SYSTEM_FONT_EMOJI
        )) {
            FontOperation.report(FontOperation.Step.BUILD_CONFIG, property)
            val preference = if (property == overrideKey) {
                requireNotNull(overrideValue) { "Required value was null." }
            } else {
                preferences.getInt(property, SystemFontHooks.defaultChoice(property))
            }
            // Skipped roles get no entry in systemLinks. Mono is skipped on negative choices, and
            // the other roles are skipped on 0. For example, emoji choice 0 leaves emoji out of
            // the rewritten XML links.
            if (role == "mono" && preference < 0) continue
            if (role == "emoji" && preference == 0) continue
            if ((role == "zh" || role == "latin") && preference == 0) continue
            // zh contributes only through a custom file, so any built-in zh choice is skipped
            // here.
            if (role == "zh" && preference != SystemFontStore.customIndex(property)) continue

            // Emoji is streamed for hashing and copying rather than loaded into memory, and its
            // bytes are published without EmojiFontPriority processing.
            if (role == "emoji") {
                val source = if (preference == SystemFontStore.customIndex(property)) {
                    if (property == overrideKey && overrideFile != null) overrideFile else File(deviceContext.filesDir, "system_fonts/$property.font")
                } else {
                    EmojiFontStore.obtain(context, preference)
                }
                val digest = MessageDigest.getInstance("SHA-256")
                FontOperation.report(FontOperation.Step.VERIFY_FONT, "${source.name}\nSHA-256")
                source.inputStream().use { input ->
                    val buffer = ByteArray(1 shl 16)
                    while (true) {
                        // FontOperation.check runs before every 64 KiB read, so it is consulted
                        // repeatedly while a large font is hashed.
                        FontOperation.check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Masking with 0xff keeps negative bytes as two lowercase hex digits, so byte -1
                // becomes "ff" rather than a sign-extended value.
                val hash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                val name = "nativefont_$hash.font"
                // The name comes from the content hash, so the same font already on the remote
                // side is not uploaded again.
                if (name !in existing) {
                    FontOperation.report(FontOperation.Step.PUBLISH_FONT, name)
                    try {
                        ParcelFileDescriptor.AutoCloseOutputStream(service.openRemoteFile(name)).use { output ->
                            output.channel.truncate(0)
                            output.channel.position(0)
                            source.inputStream().use { input -> FontOperation.copy(input, output) }
                            output.fd.sync()
                        }
                        existing += name
                    } catch (failure: Exception) {
                        // Drop a partially written remote file before failing
                        runCatching { service.deleteRemoteFile(name) }
                        throw failure
                    }
                }
                // The XML refers to flymemod/<hash>.ttf, and the manifest maps that device path to
                // the remote .font name.
                mappings["/system/fonts/flymemod/$hash.ttf"] = name
                systemLinks[role] = listOf(
                    FontOverlayXml.Source(
                        "flymemod/$hash.ttf",
                        FontFileInfo.read(source).filter { it.color }
                    )
                )
                continue
            }

            val fonts = if (
                preference == SystemFontStore.customIndex(property)
            ) {
                val source = if (property == overrideKey && overrideFile != null) overrideFile else File(deviceContext.filesDir, "system_fonts/$property.font")
                listOf(source.readBytes())
            } else {
                val assets = if (role == "latin") {
                    // Latin choice 1 selects Inter, and every other positive choice selects
                    // Manrope.
                    listOf("clock_fonts/${if (preference == 1) "Inter" else "Manrope"}.ttf")
                } else {
                    // coerceIn clamps out-of-range choices, so 7 selects CascadiaCode. Choice 2
                    // loads one upright file, and the other choices load upright plus italic.
                    val name = listOf("MapleMono", "JetBrainsMono", "FiraCode", "CascadiaCode")[preference.coerceIn(0, 3)]
                    if (preference == 2) {
                        listOf("system_fonts/$name.ttf")
                    } else {
                        listOf("system_fonts/$name.ttf", "system_fonts/$name-Italic.ttf")
                    }
                }
                assets.map { asset -> context.assets.open(asset).use { stream -> stream.readBytes() } }
            }
            val links = mutableListOf<FontOverlayXml.Source>()
            for (bundled in fonts) {
                val font = if (role == "emoji") bundled else EmojiFontPriority.apply(bundled)
                // The hash is taken after EmojiFontPriority.apply, so the link name matches the
                // bytes that are actually published.
                val hash = digest(font)
                mappings["/system/fonts/flymemod/$hash.ttf"] = publish(existing, service, "nativefont_", ".font", font)
                // Face metadata is read from a scratch copy of the processed font
                val temp = File.createTempFile("metadata-", ".font", temporary)
                try {
                    temp.writeBytes(font)
                    links += FontOverlayXml.Source("flymemod/$hash.ttf", FontFileInfo.read(temp))
                } finally {
                    temp.delete()
                }
            }
            // A custom font yields one link, and a mono choice other than 2 yields two.
            systemLinks[role] = links
        }

        // Configs that are absent on the device are skipped. Only fonts.xml is required, as the
        // check after this loop shows.
        for (path in listOf("/system/etc/fonts.xml", "/system/etc/font_fallback.xml", "/system_ext/etc/fonts_base.xml", "/product/etc/fonts_customization.xml")) {
            val source = File(path)
            if (!source.isFile) continue
            // Product configs resolve font paths relative to /product, so point them back at /system/fonts
            val links = if (path.startsWith("/product/")) {
                // For example, "flymemod/ab.ttf" becomes "../../system/fonts/flymemod/ab.ttf".
                // Paths already starting with "../../" are kept as they are.
                systemLinks.mapValues { (_, sources) -> sources.map { FontOverlayXml.Source(if (it.path.startsWith("../../")) it.path else "../../system/fonts/${it.path}", it.faces) } }
            } else {
                systemLinks
            }
            // Rewriting always starts from the stock snapshot, never from whatever is currently
            // mounted at the path.
            val xml = FontOverlayXml.rewrite(original(context, path), links)
            val remote = publish(existing, service, "nativecfg_", ".xml", xml)
            mappings[path] = remote
            // Configs outside /system are also mapped under a /system prefix, for example
            // /system/product/etc/fonts_customization.xml, and both entries share one remote file.
            if (path.startsWith("/system_ext/") || path.startsWith("/product/")) {
                mappings["/system$path"] = remote
            }
        }
        check(mappings.containsKey("/system/etc/fonts.xml")) { "System font configuration unavailable" }
        // Each line is "path<TAB>remoteName", and the last line also ends in a newline. Identical
        // mappings hash to the same manifest name.
        val manifest = mappings.entries.joinToString("\n", postfix = "\n") { "${it.key}\t${it.value}" }.toByteArray(Charsets.UTF_8)
        return publish(existing, service, "nativemap_", ".txt", manifest)
    }

    /**
     * Uploads bytes under prefix + SHA-256 hex + suffix and returns that name. A name is added to
     * existing only after a successful write. On failure, any partial remote file is deleted and
     * the error is rethrown.
     */
    private fun publish(
        existing: MutableSet<String>,
        service: XposedService,
        prefix: String,
        suffix: String,
        bytes: ByteArray
    ): String {
        FontOperation.report(FontOperation.Step.PUBLISH_FONT, prefix)
        val hash = digest(bytes)
        val name = "$prefix$hash$suffix"
        if (name !in existing) {
            try {
                ParcelFileDescriptor.AutoCloseOutputStream(service.openRemoteFile(name)).use { stream ->
                    stream.channel.truncate(0)
                    stream.channel.position(0)
                    stream.write(bytes)
                    stream.fd.sync()
                }
                existing += name
            } catch (failure: Exception) {
                runCatching { service.deleteRemoteFile(name) }
                throw failure
            }
        }
        return name
    }

    private fun digest(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Synchronized on the object, so concurrent callers cannot race while creating one snapshot.
     * Snapshots are grouped by a hash of Build.FINGERPRINT, so a new build gets fresh copies, and
     * each file is named by a hash of its path.
     */
    @Synchronized
    private fun original(context: Context, path: String): ByteArray {
        val deviceContext = context.createDeviceProtectedStorageContext()
        val directory = File(deviceContext.filesDir, "font_mount_originals/${digest(Build.FINGERPRINT.toByteArray(Charsets.UTF_8))}").apply { check(isDirectory || mkdirs()) { "Check failed." } }
        val target = File(directory, "${digest(path.toByteArray(Charsets.UTF_8))}.xml")
        // Once a snapshot exists it is returned as is, even if the live file later changes.
        if (target.isFile) return target.readBytes()
        val bytes = File(path).readBytes()
        val content = bytes.toString(Charsets.UTF_8)
        // Refuse to snapshot a config that already carries this module's overlays
        check(!content.contains("flymemod/") && !content.contains("flyme-mod-webview/") && !content.contains("flyme-mod-fonts:")) { "Stock font configuration unavailable; restore font mounts before rebuilding metadata" }
        // The snapshot is written to a temp file in the same directory, synced, then renamed, so
        // the target is either absent or complete. After a successful rename, the delete in
        // finally finds nothing to remove.
        val temporary = File.createTempFile("original-", ".xml", directory)
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bytes)
                stream.fd.sync()
            }
            check(temporary.renameTo(target)) { "Check failed." }
        } finally {
            temporary.delete()
        }
        return target.readBytes()
    }
}
