/*
 * Builds verified font images in device-protected storage and drives a root shell backend script
 * that applies, resumes or restores font mounts for the selected apps. Public entry points post
 * work to a single daemon worker, and only the newest request runs. sync copies payloads fetched
 * through an XposedService into a directory named by a content digest, then runs one su command
 * that installs the backend, copies the package selection and applies the mount. The preference
 * flags font_mount_requested and font_mount_configured record progress so that resume and restore
 * know whether anything may be mounted. sync, resume and restore are synchronized on the object,
 * so shell runs never overlap.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import android.widget.Toast
import io.github.libxposed.service.XposedService
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets

object SystemFontMounts {
    const val ENABLED = "system_font_mount_enabled"
    const val PACKAGES = "system_font_mount_packages"

    private const val ROOT = "/data/adb/flyme-mod-fonts"

    private val configs = listOf(
        "/system/etc/fonts.xml",
        "/system/etc/font_fallback.xml",
        "/system_ext/etc/fonts_base.xml",
        "/product/etc/fonts_customization.xml",
    )
    /**
     * Each schedule call takes a new number, and the worker runs an operation only if its number
     * is still the latest, so a burst of requests collapses to the last one.
     */
    private val requests = AtomicLong()
    /**
     * One thread keeps operations in submission order, and the daemon flag lets the process exit
     * while a job is queued.
     */
    private val worker = Executors.newSingleThreadExecutor { command ->
        Thread(command, "font-mount-sync").apply { isDaemon = true }
    }
    /**
     * The future of the most recently submitted job, read by awaitPending from another thread.
     */
    @Volatile private var pending: Future<*>? = null

    fun defaultApplications(context: Context): Set<String> {
        val webViewPackage = WebView.getCurrentWebViewPackage()?.packageName
            ?: "com.android.webview"
        return setOf("com.android.chrome", webViewPackage)
    }

    /**
     * Falls back to defaultApplications when nothing is stored, and turns a null result into an
     * empty set.
     */
    fun applications(context: Context): Set<String> =
        ModuleSettings.preferences(context).getStringSet(PACKAGES, defaultApplications(context))
            ?.toSet().orEmpty()

    /**
     * Does nothing while the feature is disabled; otherwise it syncs with every service the bridge
     * returns, on SystemFontStore's queue.
     */
    fun applicationsChanged(context: Context) {
        SystemFontStore.enqueue {
            val applicationContext = context.applicationContext
            if (!ModuleSettings.preferences(applicationContext).getBoolean(ENABLED, false)) return@enqueue
            (applicationContext as CameraSettingsBridge).xposedServices().forEach { service ->
                SystemFontStore.sync(applicationContext, service)
            }
        }
    }

    /**
     * Writes the sorted package list, one name per line with a trailing newline, and the WebView
     * provider name into device-protected files. It returns a shell prefix ending in "&& " that
     * the caller extends. Each file goes to a .new name and is then renamed, so ROOT never holds a
     * half-written copy.
     */
    private fun selectionInstaller(context: Context): String {
        val selection = File(
            context.createDeviceProtectedStorageContext().filesDir,
            "font_mount_packages",
        )
        val packages = applications(context).sorted()
        // A name needs at least two dot-separated segments: com.android.chrome passes, while
        // chrome fails the require and aborts the whole run.
        require(packages.all {
            Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+").matches(it)
        })
        selection.write(packages.joinToString("\n", postfix = "\n").toByteArray())
        val provider = File(selection.parentFile, "webview_provider")
        val webViewPackage = WebView.getCurrentWebViewPackage()?.packageName
            ?: "com.android.webview"
        require(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+").matches(webViewPackage))
        provider.write(webViewPackage.toByteArray())
        return "cp ${provider.absolutePath.quote()} " +
            "$ROOT/webview-provider.new && mv $ROOT/webview-provider.new $ROOT/webview-provider && " +
            "cp ${selection.absolutePath.quote()} $ROOT/packages.new && chmod 0600 $ROOT/packages.new && " +
            "mv $ROOT/packages.new $ROOT/packages && "
    }

    fun schedule(context: Context, service: XposedService, manifest: String) {
        val applicationContext = context.applicationContext
        schedule { sync(applicationContext, service, manifest) }
    }

    fun scheduleRestore(context: Context) {
        val applicationContext = context.applicationContext
        schedule { resume(applicationContext, waitForCompletion = true) }
    }

    /**
     * If calls take requests 1 and 2 in quick succession, task 1 finds requests.get() == 2 and
     * skips, so only task 2's operation runs.
     */
    private fun schedule(operation: () -> Unit) {
        val request = requests.incrementAndGet()
        pending = worker.submit {
            if (request == requests.get()) operation()
        }
    }

    /**
     * Waits on the newest future and loops again if another job was scheduled while waiting. It
     * returns once the finished task is still the latest, and get rethrows a job failure. When
     * nothing was ever scheduled, it runs resume synchronously instead.
     */
    fun awaitPending(context: Context) {
        while (true) {
            val task = pending ?: break
            task.get()
            if (task === pending) return
        }
        resume(context, waitForCompletion = true)
    }

    @Synchronized
    private fun sync(context: Context, service: XposedService, manifest: String) {
        val applicationContext = context.applicationContext
        val preferences = ModuleSettings.preferences(applicationContext)
        // When disabled, resume undoes any earlier mount, because it calls restore once either
        // flag is set.
        if (!preferences.getBoolean(ENABLED, false)) {
            resume(applicationContext, waitForCompletion = true)
            return
        }
        runCatching {
            val mountsRoot = File(applicationContext.createDeviceProtectedStorageContext().filesDir, "font_mounts")
            check(mountsRoot.isDirectory || mountsRoot.mkdirs())
            val backendSource = applicationContext.assets.open("system-font-mounts.sh")
                .use(InputStream::readBytes)
            val mapBytes = remote(service, manifest)
            // Hashing the map together with the script means a change to either gives a new
            // directory, while unchanged inputs reuse a finished one and skip all copying.
            val mountId = digest(mapBytes + backendSource)
            val installed = File(mountsRoot, mountId)
            // The complete marker is written last, so a directory without it comes from an
            // interrupted run and is wiped and rebuilt.
            if (!File(installed, "complete").isFile) {
                check(!installed.exists() || installed.deleteRecursively())
                check(installed.mkdirs())
                val payloads = LinkedHashMap<String, String>()
                // Each non-empty line is "target<TAB>payload name". Because put returns the
                // previous value, a repeated target fails the require.
                String(mapBytes, Charsets.UTF_8).lineSequence().filter(String::isNotEmpty)
                    .forEach {
                        val fields = it.split('\t')
                        require(fields.size == 2)
                        require(fields[1].matches(
                            Regex("native(font|cfg)_[0-9a-f]{64}\\.(font|xml)"),
                        ))
                        require(payloads.put(fields[0], fields[1]) == null)
                    }
                // At most 128 entries, and /system/etc/fonts.xml must be among them.
                require(payloads.size <= 128 && payloads.containsKey(configs[0]))
                val configImages = StringBuilder()
                payloads.forEach { (target, payloadName) ->
                    when {
                        target in configs -> {
                            // The image is named by the target's index in configs, so
                            // /product/etc/fonts_customization.xml becomes cfg-3.xml and is listed
                            // in configs.list as "target<TAB>cfg-3.xml".
                            val name = "cfg-${configs.indexOf(target)}.xml"
                            val image = FontOverlayXml.mountSnapshot(remote(service, payloadName), mountId)
                            File(installed, name).write(image)
                            configImages.append(target).append('\t').append(name).append('\n')
                        }
                        // Fonts are streamed rather than loaded whole, and the loop counts bytes
                        // to stop past 256 MiB and hashes them as they pass.
                        target.matches(Regex("/system/fonts/flymemod/[0-9a-f]{64}\\.ttf")) -> {
                            val hasher = MessageDigest.getInstance("SHA-256")
                            var copied = 0L
                            val imageName = "font-${target.substringAfterLast('/')}"
                            ParcelFileDescriptor.AutoCloseInputStream(
                                service.openRemoteFile(payloadName),
                            ).use { input ->
                                FileOutputStream(File(installed, imageName)).use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    while (true) {
                                        val bytes = input.read(buffer)
                                        if (bytes < 0) break
                                        copied += bytes
                                        require(copied <= 256L * 1024 * 1024)
                                        output.write(buffer, 0, bytes)
                                        hasher.update(buffer, 0, bytes)
                                    }
                                    output.fd.sync()
                                }
                            }
                            // The same hash must appear in the payload name and in the target file
                            // name, so all three values agree.
                            val digest = hasher.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                            require(digest == payloadName.substringAfter('_').substringBefore('.'))
                            require(digest == target.substringAfterLast('/').removeSuffix(".ttf"))
                        }
                        else -> check(target == "/system/system_ext/etc/fonts_base.xml" ||
                            target == "/system/product/etc/fonts_customization.xml") {
                            "Unexpected native font path: $target"
                        }
                    }
                }
                File(installed, "configs.list").write(configImages.toString().toByteArray())
                File(installed, "complete").write(ByteArray(0))
            }
            val backend = backendInstaller(applicationContext, backendSource)
            // The requested flag is committed before the shell runs, so resume still acts if the
            // command fails or the process dies mid-apply. The configured flag is set only after
            // success.
            check(preferences.edit().putBoolean("font_mount_requested", true).commit())
            val command = installBackend(backend) + selectionInstaller(applicationContext) +
                "(${loggedWorker("/system/bin/sh $ROOT/backend.sh apply ${installed.absolutePath.quote()} $mountId", "apply")})"
            execute(command, timeoutSeconds = 600)
            check(preferences.edit().putBoolean("font_mount_configured", true).commit())
        }.onFailure { error ->
            FontFailureLog.record("WebView font mount failed", error)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(applicationContext, R.string.ui_font_mount_failed, Toast.LENGTH_LONG)
                    .show()
            }
        }.getOrThrow()
    }

    @JvmOverloads
    @Synchronized
    fun resume(context: Context, waitForCompletion: Boolean = false) {
        runCatching {
            val preferences = ModuleSettings.preferences(context)
            if (!preferences.getBoolean("font_mount_configured", false) &&
                !preferences.getBoolean("font_mount_requested", false)
            ) return@runCatching
            if (!preferences.getBoolean(ENABLED, false)) {
                restore(context)
                return@runCatching
            }
            val backend = backendInstaller(context)
            if (waitForCompletion) {
                val command = installBackend(backend) + selectionInstaller(context) +
                    "(${loggedWorker("/system/bin/sh $ROOT/backend.sh resume", "boot")})"
                execute(command, timeoutSeconds = 600)
            } else {
                execute(
                    installBackend(backend) +
                        "( (${loggedWorker("/system/bin/sh $ROOT/backend.sh resume", "boot")}) " +
                        ">/dev/null 2>&1 </dev/null &)",
                    timeoutSeconds = 7,
                )
            }
        }.onFailure { error ->
            FontFailureLog.record("WebView font mount recovery failed", error)
        }.also { if (waitForCompletion) it.getOrThrow() }
    }

    @Synchronized
    fun restore(context: Context) {
        // Because execute throws on failure, the flags are cleared only after the backend restore
        // succeeds.
        execute(
            installBackend(backendInstaller(context)) +
                "/system/bin/sh $ROOT/backend.sh restore",
            timeoutSeconds = 600,
        )
        check(
            ModuleSettings.preferences(context).edit()
                .putBoolean("font_mount_configured", false)
                .putBoolean("font_mount_requested", false)
                .commit(),
        )
    }

    /**
     * The script copy is named by its digest, so an existing file is reused unwritten. sync passes
     * bytes it has already read to avoid reopening the asset.
     */
    private fun backendInstaller(context: Context, sourceBytes: ByteArray? = null): File {
        val storage = File(context.createDeviceProtectedStorageContext().filesDir, "font_mounts")
        check(storage.isDirectory || storage.mkdirs())
        val source = sourceBytes ?: context.assets.open("system-font-mounts.sh").use(InputStream::readBytes)
        val target = File(storage, "backend-${digest(source)}.sh")
        if (!target.isFile) FileOutputStream(target).use { output ->
            output.write(source)
            output.fd.sync()
        }
        return target
    }

    /**
     * umask 077 makes new files owner-only, and $$ gives each shell a distinct temporary name
     * before a single mv replaces backend.sh.
     */
    private fun installBackend(installer: File): String =
        "umask 077; mkdir -p $ROOT && chmod 0700 $ROOT && cp ${installer.absolutePath.quote()} " +
            "$ROOT/backend.new.$$ && chmod 0700 $ROOT/backend.new.$$ && " +
            "mv $ROOT/backend.new.$$ $ROOT/backend.sh && "

    /**
     * Captures the command's output in a per-PID log and keeps it as last-<purpose>.log, plus
     * last-failure.log on a nonzero status. It then prints the log for execute to collect and
     * exits with the command's status.
     */
    private fun loggedWorker(command: String, purpose: String): String =
        "log=$ROOT/$purpose.$$.log; ($command) >\"\$log\" 2>&1; result=\$?; " +
            "cp \"\$log\" $ROOT/last-$purpose.log; " +
            "if [ \"\$result\" != 0 ]; then cp \"\$log\" $ROOT/last-failure.log; fi; " +
            "cat \"\$log\"; rm -f \"\$log\"; exit \$result"

    private fun remote(service: XposedService, name: String): ByteArray {
        // A payload name embeds its own hash: for nativemap_<64 hex>.txt,
        // substringAfter('_').substringBefore('.') yields the 64 hex digits that the content's
        // digest must equal.
        require(name.matches(Regex("native(map|font|cfg)_[0-9a-f]{64}\\.(txt|font|xml)")))
        val bytes = ParcelFileDescriptor.AutoCloseInputStream(service.openRemoteFile(name))
            .use(InputStream::readBytes)
        require(bytes.size <= 256 * 1024 * 1024)
        require(digest(bytes) == name.substringAfter('_').substringBefore('.'))
        return bytes
    }

    private fun File.write(bytes: ByteArray) = FileOutputStream(this).use { output ->
        output.write(bytes)
        output.fd.sync()
    }

    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Wraps the string in single quotes and turns each embedded quote into '\'', so a'b becomes
     * 'a'\''b'.
     */
    private fun String.quote() = "'" + replace("'", "'\\''") + "'"

    private fun execute(command: String, timeoutSeconds: Long) {
        val process = ProcessBuilder("su", "-c", command).redirectErrorStream(true).start()
        val output = StringBuilder()
        // Output is drained concurrently so the child never stalls on a full pipe. Lines stop
        // being appended once about 16 K characters are held.
        val drain = Thread {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    synchronized(output) {
                        if (output.length < 16 * 1024) output.append(line).append('\n')
                    }
                }
            }
        }.apply { isDaemon = true }
        drain.start()
        // A timeout destroys the process and throws, without reading the exit value.
        val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) process.destroy()
        check(finished) {
            "Font mount worker timed out; inspect /data/adb/flyme-mod-fonts/*.log before retrying"
        }
        // Waits up to one second for the drain thread, so the message may lack final lines.
        drain.join(1000)
        if (process.exitValue() != 0) {
            val message = synchronized(output) {
                output.toString().takeLast(4096)
            }
            // The error message is the last 4096 characters of the captured output.
            error(message)
        }
    }
}
