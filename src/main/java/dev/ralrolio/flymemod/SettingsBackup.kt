/*
 * Serializes the module's shared preferences, plus two system settings read through SystemSetting,
 * into a versioned JSON document and restores them. encode gathers the values and writes each one
 * as a typed entry, in key order. decode reads a size-capped stream, checks the format, the
 * version and each entry's type, and returns plain Kotlin values. restore takes that map, checks
 * it against the types of the current preferences and rewrites them. It then notifies observers,
 * reapplies the system settings and hands font-related values to SystemFontStore.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object SettingsBackup {
    private const val FORMAT = "dev.ralrolio.flymemod.settings"
    /**
     * Cap on the raw backup size in bytes: 4 * 1024 * 1024 = 4194304.
     */
    private const val LIMIT = 4 * 1024 * 1024
    /**
     * Pseudo-keys that carry the two system settings inside the settings map; restore keeps them
     * out of the preferences editor.
     */
    private const val SYSTEM_LONG_PRESS_ENABLED = "system_long_press_timeout_enabled"
    private const val SYSTEM_LONG_PRESS_VALUE = "system_long_press_timeout_ms"
    private const val SYSTEM_ANIMATION_ENABLED = "system_animation_duration_scale_enabled"
    private const val SYSTEM_ANIMATION_VALUE = "system_animation_duration_scale"

    /**
     * With +, later maps win on duplicate keys, so a stored preference that uses one of the system
     * key names is replaced by the live system value.
     */
    fun encode(context: Context): String =
        encode(
            ModuleSettings.preferences(context).all + system(
                SystemSetting.LONG_PRESS.read(context),
                SYSTEM_LONG_PRESS_ENABLED,
                SYSTEM_LONG_PRESS_VALUE,
            ) + system(
                SystemSetting.ANIMATION.read(context),
                SYSTEM_ANIMATION_ENABLED,
                SYSTEM_ANIMATION_VALUE,
            ),
        )

    /**
     * Turns a SystemSetting state pair into two entries; for example, (true, 400) becomes
     * enabledKey to true and valueKey to 400.
     */
    private fun system(state: Pair<Boolean, Int>, enabledKey: String, valueKey: String): Map<String, Any> =
        mapOf(enabledKey to state.first, valueKey to state.second)

    fun encode(values: Map<String, Any?>): String {
        val settings = JSONObject()
        // Sorting by key, and sorting set elements below, makes the output independent of map
        // iteration order; null values are skipped.
        values.toSortedMap().forEach { (key, value) ->
            if (value == null) return@forEach
            // The type tag is stored next to the value because JSON alone cannot tell Int from
            // Long, or Float from a whole number, and decode relies on it.
            val type = when (value) {
                is Boolean -> "boolean"
                is Int -> "int"
                is Long -> "long"
                is Float -> "float"
                is String -> "string"
                is Set<*> -> "strings"
                else -> error("Unsupported setting: $key")
            }
            settings.put(key, JSONObject().put("type", type).put("value", value.let {
                if (it is Set<*>) {
                    // Set elements that are not Strings are dropped.
                    JSONArray(it.filterIsInstance<String>().sorted())
                } else {
                    it
                }
            }))
        }
        return JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("settings", settings)
            .toString(2)
    }

    fun decode(input: InputStream): Map<String, Any> {
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The check runs before each write, so an oversized stream fails with
            // IllegalArgumentException once the total would pass LIMIT, without buffering more
            // than LIMIT bytes.
            require(bytes.size() + count <= LIMIT) { "Settings backup is too large" }
            bytes.write(buffer, 0, count)
        }
        val document = JSONObject(bytes.toString(Charsets.UTF_8.name()))
        require(document.getString("format") == FORMAT && document["version"] == 1) { "Unsupported settings backup" }
        val settings = document.getJSONObject("settings")
        // The number of entries is capped at 10000.
        require(settings.length() <= 10_000) { "Too many settings" }
        return buildMap {
            for (key in settings.keys()) {
                // Keys must be 1 to 512 characters long.
                require(key.isNotEmpty() && key.length <= 512) { "Invalid setting key" }
                val setting = settings.getJSONObject(key)
                val value = setting["value"]
                put(key, when (setting.getString("type")) {
                    "strings" -> {
                        require(value is JSONArray)
                        buildSet {
                            for (index in 0 until value.length()) {
                                val item = value[index]
                                require(item is String)
                                add(item)
                            }
                        }
                    }
                    "string" -> {
                        require(value is String)
                        value
                    }
                    "int" -> {
                        // org.json may parse whole numbers as either Int or Long, so both are
                        // accepted; 3000000000 arrives as Long and fails the range check, and 1.5
                        // fails here.
                        require(value is Int || value is Long)
                        val number = (value as Number).toLong()
                        require(number in Int.MIN_VALUE..Int.MAX_VALUE)
                        number.toInt()
                    }
                    "long" -> {
                        require(value is Int || value is Long)
                        (value as Number).toLong()
                    }
                    "boolean" -> {
                        require(value is Boolean)
                        value
                    }
                    "float" -> {
                        // Any Number passes, including a whole number written without a decimal
                        // point; 1e39 becomes Infinity and NaN compares false, so both are
                        // rejected.
                        require(value is Number && abs(value.toFloat()) <= Float.MAX_VALUE)
                        value.toFloat()
                    }
                    else -> error("Unsupported setting type")
                })
            }
        }
    }

    /**
     * Must be called from a coroutine; it suspends only while awaiting the font-store job at the
     * end.
     */
    suspend fun restore(context: Context, values: Map<String, Any>) {
        val preferences = ModuleSettings.preferences(context)
        val current = preferences.all
        // Records the class of each existing preference, with every set mapped to Set so that any
        // Set implementation matches.
        val types = current.mapValues { (_, value) -> if (value is Set<*>) Set::class.java else value!!::class.java }
        val systemSettings = setOf(SYSTEM_LONG_PRESS_ENABLED, SYSTEM_LONG_PRESS_VALUE, SYSTEM_ANIMATION_ENABLED, SYSTEM_ANIMATION_VALUE)
        for ((key, value) in values) {
            if (key in systemSettings) continue
            // Keys that are not present now accept any type; a key stored as Int but backed up as
            // Long fails here, before anything is cleared.
            require(types[key]?.isInstance(value) ?: true) { "Invalid setting type: $key" }
        }
        // Font keys and keys ending in _source_path bypass the editor and go to
        // SystemFontStore.restoreBackup at the end.
        val fontValues = values.filterKeys { SystemFontStore.isFont(it) || it.endsWith("_source_path") }
        // Because of clear(), every key not put below is removed by this commit, font keys
        // included.
        val editor = preferences.edit().clear()
        values
            .minus(fontValues.keys)
            .minus(systemSettings)
            .forEach { (key, value) ->
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is String -> editor.putString(key, value)
                    is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
                }
            }
        // commit writes synchronously and returns false on failure, which raises
        // IllegalStateException.
        check(editor.commit()) { "Cannot restore settings" }
        ModuleSettings.preferences(context)
        context.contentResolver.notifyChange(ModuleSettings.URI, null)
        HomeControlsTileSettings.sync(context)
        // publishNow is called only when the application object implements CameraSettingsBridge,
        // and only then are its xposedServices passed to the font store.
        val publisher = context.applicationContext as? CameraSettingsBridge
        publisher?.publishNow()
        if (SYSTEM_LONG_PRESS_ENABLED in values) {
            // Any value other than Boolean true means disabled; a missing or non-Int value falls
            // back to recommended.
            val enabled = values[SYSTEM_LONG_PRESS_ENABLED] == true
            SystemSetting.LONG_PRESS.apply(enabled, values[SYSTEM_LONG_PRESS_VALUE] as? Int ?: SystemSetting.LONG_PRESS.recommended)
        }
        if (SYSTEM_ANIMATION_ENABLED in values) {
            val enabled = values[SYSTEM_ANIMATION_ENABLED] == true
            SystemSetting.ANIMATION.apply(enabled, values[SYSTEM_ANIMATION_VALUE] as? Int ?: SystemSetting.ANIMATION.recommended)
        }
        // This also runs with no font values when a publisher exists, so that restoreBackup still
        // gets the services; awaiting makes restore return only after the font job finishes.
        if (fontValues.isNotEmpty() || publisher != null) {
            val services = publisher?.xposedServices().orEmpty()
            SystemFontStore.enqueue {
                SystemFontStore.restoreBackup(context, fontValues, services)
            }.await()
        }
    }
}

/**
 * Provides two settings rows that export the app's settings to a user-chosen JSON document and
 * import them back through the system document picker. Each row opens a picker, and its result
 * callback starts a coroutine that does the stream I/O on Dispatchers.IO and then shows a toast. A
 * shared busy flag makes taps ignored while a transfer is running.
 */
@Composable
fun SettingsBackupRows(onImported: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered across recompositions, so both rows see the same flag while a transfer runs.
    val busy = remember { mutableStateOf(false) }

    // On failure the error message fills the failure string, or an empty string is used when the
    // error or its message is null.
    fun complete(success: Boolean, error: Throwable? = null) {
        busy.value = false
        Toast.makeText(
            context,
            if (success) {
                context.getString(R.string.settings_backup_success)
            } else {
                context.getString(R.string.settings_backup_failed, error?.message.orEmpty())
            },
            Toast.LENGTH_LONG,
        ).show()
    }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) scope.launch {
            busy.value = true
            try {
                withContext(Dispatchers.IO) {
                    val bytes = SettingsBackup.encode(context.applicationContext).toByteArray()
                    // Mode "wt" truncates, so a shorter backup leaves no trailing bytes from an
                    // older file; a null stream becomes an IllegalStateException that is reported
                    // as a failure.
                    checkNotNull(context.contentResolver.openOutputStream(uri, "wt")).use { it.write(bytes) }
                }
                complete(true)
            } catch (error: Exception) {
                // Cancellation must propagate instead of being reported as a failure.
                if (error is CancellationException) throw error
                complete(false, error)
            } finally {
                busy.value = false
            }
        }
    }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) scope.launch {
            busy.value = true
            try {
                withContext(Dispatchers.IO) {
                    val values = checkNotNull(context.contentResolver.openInputStream(uri)).use(SettingsBackup::decode)
                    SettingsBackup.restore(context.applicationContext, values)
                }
                // This runs only after the restore has finished on the IO dispatcher, so the
                // caller reloads settings that are already written.
                onImported()
                complete(true)
            } catch (error: Exception) {
                // Cancellation must propagate instead of being reported as a failure.
                if (error is CancellationException) throw error
                complete(false, error)
            } finally {
                busy.value = false
            }
        }
    }

    FluixArrowRow(context.getString(R.string.settings_export), {
        // This is the suggested file name, which the user can change in the picker.
        if (!busy.value) exportLauncher.launch("flyme-mod-settings.json")
    })
    FluixItemDivider()
    FluixArrowRow(context.getString(R.string.settings_import), {
        // Plain text and generic binary types are accepted as well, so a file that a provider
        // labels that way can still be picked.
        if (!busy.value) importLauncher.launch(
            arrayOf("application/json", "text/plain", "application/octet-stream"),
        )
    })
}
