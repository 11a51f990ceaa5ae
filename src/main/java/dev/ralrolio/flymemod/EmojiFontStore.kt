/*
 * Returns a local file holding the emoji font chosen by id from the bundled catalog, downloading
 * and checking it when no usable cached copy exists. Plain catalog entries are fetched whole and
 * must match the catalog's SHA-256 and size. Entries with a zipEntry are pulled out of a remote
 * archive through RemoteZipFont, and a JSON metadata file records their hash, size and CRC. Both
 * paths write to a temporary file and verify it as a font with color tables. Only then is it
 * renamed into a cache file named by its hash, and FontOperation gets progress reports along the
 * way.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.graphics.fonts.Font
import android.os.SystemClock
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

internal object EmojiFontStore {
    /**
     * Calls are serialized on the object's monitor, so two callers never write or rename files in
     * the shared cache directory at the same time.
     */
    @Synchronized
    fun obtain(context: Context, choice: Int, onDownload: ((Long, Long) -> Unit)? = null): File {
        val catalog = context.assets.open("emoji_fonts/catalog.json").bufferedReader().use(BufferedReader::readText)
        val array = JSONArray(catalog)
        // Takes the first catalog object whose id equals choice; when none matches, error throws
        // IllegalStateException.
        val entry = (0 until array.length())
            .map(array::getJSONObject)
            .firstOrNull { it.getInt("id") == choice }
            ?: error("Unknown emoji font choice: $choice")
        if (entry.has("zipEntry")) return obtainArchive(context, entry, onDownload)
        val expected = entry.getString("sha256")
        val cacheDirectory = context.createDeviceProtectedStorageContext().cacheDir
        val directory = File(cacheDirectory, "emoji_fonts")
        check(directory.isDirectory || directory.mkdirs())
        // The cache name comes from the expected hash, so a catalog hash change misses the old
        // file instead of reusing it.
        val target = File(directory, "$expected.font")
        FontOperation.report(FontOperation.Step.CHECK_CACHE, entry.getString("name"))
        // The length is compared before hashing, so a file of the wrong size is never read in
        // full.
        if (target.isFile && target.length() == entry.getLong("size") && digest(target) == expected) return target

        onDownload?.invoke(0L, entry.getLong("size"))
        // Created inside the cache directory, so the later renameTo stays within one directory.
        val temporary = File.createTempFile("download-", ".font", directory)
        val connection = (URL(entry.getString("url")).openConnection() as HttpURLConnection)
        try {
            FontOperation.track(connection)
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("User-Agent", "Flyme-Mod")
            FontOperation.report(FontOperation.Step.REQUEST, entry.getString("url"))
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "Emoji font download failed: ${connection.responseCode}" }
            connection.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var done = 0L
                    var lastReport = 0L
                    while (true) {
                        FontOperation.check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        done += read
                        // A body longer than the catalog size or 256 MiB (268,435,456 bytes)
                        // throws here, and finally deletes the partial file.
                        require(done <= entry.getLong("size") && done <= 256L * 1024 * 1024)
                        output.write(buffer, 0, read)
                        val now = SystemClock.elapsedRealtime()
                        // Progress goes out at most once per 100 ms, plus once more when the byte
                        // count reaches the catalog size, so the last report always shows
                        // completion.
                        if (now - lastReport >= 100L || done == entry.getLong("size")) {
                            onDownload?.invoke(done, entry.getLong("size"))
                            lastReport = now
                        }
                    }
                    // Flushes the bytes to storage before they are hashed and published.
                    output.fd.sync()
                }
            }
            FontOperation.report(FontOperation.Step.VERIFY_FONT, "SHA-256")
            check(temporary.length() == entry.getLong("size") && digest(temporary) == expected) {
                "Emoji font integrity check failed"
            }
            FontOperation.report(FontOperation.Step.PARSE_FONT, entry.getString("name"))
            val fonts = FontFileInfo.read(temporary)
            check(fonts.any { it.color }) { "Emoji font has no Android-compatible color tables" }
            // Builds a Font for every face index the parser found, so a face the platform cannot
            // load throws before the file is cached.
            fonts.forEach { font -> Font.Builder(temporary).setTtcIndex(font.index).build() }
            FontOperation.check()
            FontOperation.report(FontOperation.Step.SAVE_FONT, entry.getString("name"))
            // After a successful rename the temporary path no longer exists, so the delete in
            // finally only cleans up failed runs.
            check(temporary.renameTo(target)) { "Cannot save Emoji font" }
            return target
        } finally {
            connection.disconnect()
            temporary.delete()
        }
    }

    /**
     * Without a progress callback, a verified cached copy is returned without touching the
     * network. With a callback, the remote entry's size and CRC decide whether that copy is still
     * current.
     */
    private fun obtainArchive(context: Context, entry: JSONObject, onDownload: ((Long, Long) -> Unit)?): File {
        val url = entry.getString("url")
        val zipEntry = entry.getString("zipEntry")
        val cacheDirectory = context.createDeviceProtectedStorageContext().cacheDir
        val directory = File(cacheDirectory, "emoji_fonts")
        check(directory.isDirectory || directory.mkdirs())
        // Cache metadata is keyed by the SHA-256 of the archive URL and entry name.
        val metadata = File(directory, MessageDigest.getInstance("SHA-256").digest("$url\n$zipEntry".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) } + ".json")
        val currentMetadata = runCatching { JSONObject(metadata.readText()) }.getOrNull()
        FontOperation.report(FontOperation.Step.CHECK_CACHE, zipEntry)
        val currentFile = runCatching {
            // The stored hash is used as a file name only if it is exactly 64 lowercase hex
            // characters; any read or parse error makes currentFile null.
            currentMetadata?.optString("sha256")?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.let { File(directory, "$it.font") }
                ?.takeIf { it.isFile && it.length() == currentMetadata!!.getLong("size") && digest(it) == currentMetadata.getString("sha256") }
        }.getOrNull()
        if (onDownload == null && currentFile != null) return currentFile

        // A null remote means the server refused range requests, which forces a whole-archive
        // download below.
        val remote = try {
            RemoteZipFont.locate(url, zipEntry)
        } catch (_: RemoteZipFont.RangeUnsupported) {
            null
        }
        // A missing size or crc defaults to -1, and that default is not compared as a real value
        // here, so the cache is reused only when both stored numbers equal the remote entry's.
        if (currentFile != null && currentMetadata != null && remote != null &&
            currentMetadata.optLong("size", -1) == remote.size &&
            currentMetadata.optLong("crc", -1) == remote.crc) return currentFile

        val temporary = File.createTempFile("download-", ".font", directory)
        val progress = RemoteZipFont.Progress { done, total -> onDownload?.invoke(done, total) }
        // Holds the entry's size at index 0 and its CRC at index 1, whether taken from remote or
        // returned by downloadWhole.
        val sizeAndCrc = try {
            if (remote == null) RemoteZipFont.downloadWhole(url, zipEntry, temporary, progress)
            else try {
                RemoteZipFont.download(url, remote, temporary, progress)
                longArrayOf(remote.size, remote.crc)
            } catch (_: RemoteZipFont.RangeUnsupported) {
                RemoteZipFont.downloadWhole(url, zipEntry, temporary, progress)
            }
        } catch (throwable: Throwable) {
            temporary.delete()
            throw throwable
        }
        try {
            FontOperation.report(FontOperation.Step.PARSE_FONT, zipEntry)
            val fonts = FontFileInfo.read(temporary)
            check(fonts.any { it.color }) { "Emoji font has no Android-compatible color tables" }
            fonts.forEach { font -> Font.Builder(temporary).setTtcIndex(font.index).build() }
            FontOperation.report(FontOperation.Step.VERIFY_FONT, "SHA-256")
            // Unlike the direct path, no expected hash exists up front, so the file is named by
            // the hash of what was downloaded.
            val hash = digest(temporary)
            val target = File(directory, "$hash.font")
            FontOperation.check()
            FontOperation.report(FontOperation.Step.SAVE_FONT, zipEntry)
            check(temporary.renameTo(target)) { "Cannot save Emoji font" }
            val updated = JSONObject().put("sha256", hash).put("size", sizeAndCrc[0]).put("crc", sizeAndCrc[1])
            // Written to a temporary file and renamed, so the metadata path never holds
            // half-written JSON.
            val temporaryMetadata = File.createTempFile("metadata-", ".json", directory)
            try {
                temporaryMetadata.outputStream().use { output ->
                    output.write(updated.toString().toByteArray())
                    output.fd.sync()
                }
                check(temporaryMetadata.renameTo(metadata)) { "Cannot save emoji cache metadata" }
            } finally {
                temporaryMetadata.delete()
            }
            return target
        } finally {
            temporary.delete()
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the SHA-256 as 64 lowercase hex characters.
     */
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                FontOperation.check()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 255 makes a byte of -1 format as "ff" rather than "ffffffff".
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
