/*
 * Shows a warning card on the home screen when this module's LSPosed scope is not fully selected.
 * readScopeStatus compares the packages the module declares, limited to those installed on the
 * device, with the packages the connected Xposed services have selected. HomeScopeStatus runs that
 * check on the IO dispatcher again whenever the resume request changes or the bridge reports a
 * service change. Tapping the card opens LSPosed.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns null when no installed recommended package is missing from the selected scope, and
 * otherwise a message for the card.
 */
fun readScopeStatus(
    context: Context,
    bridge: CameraSettingsBridge,
): String? {
    val services = bridge.xposedServices()
    // With no connected service there is no selected scope to compare, so the check stops here.
    if (services.isEmpty()) return "未连接到 LSPosed，无法检测作用域"

    val recommended = try {
        val scope = ScopeRequirements::class.java.classLoader
            ?.getResourceAsStream("META-INF/xposed/scope.list")
            ?: error("Missing module scope declaration")
        // Lines are trimmed, and blank lines and lines starting with # are dropped, so
        // `scope.list` may carry comments; repeated entries collapse into the set.
        scope.bufferedReader().useLines { lines ->
            lines.map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
                .toSet()
        }
    } catch (error: Exception) {
        Log.w("FlymeMod", "Cannot read module scope", error)
        return "作用域检测失败，点击前往 LSPosed 检查"
    }

    return try {
        // Packages from the recommended scope that are present on this device
        val installed = recommended.filter { packageName ->
            packageName != "system" && try {
                context.packageManager.getApplicationInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }.toSet()
        // The selected scope is the union over all connected services.
        val selected = services.flatMap { it.scope }.toSet()
        val missing = ScopeRequirements.missing(recommended, installed, selected)
        if (missing.isEmpty()) {
            null
        } else {
            "有作用域未勾选，请前往勾选"
        }
    } catch (error: Exception) {
        Log.w("FlymeMod", "Cannot read module scope", error)
        "作用域检测失败，点击前往 LSPosed 检查"
    }
}

@Composable
internal fun HomeScopeStatus(resumeRequest: Int) {
    val context = LocalContext.current
    val bridge = context.applicationContext as CameraSettingsBridge
    val scope = rememberCoroutineScope()
    val serviceVersion = remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<String?>(null) }

    DisposableEffect(bridge) {
        val observer = Runnable {
            // Incrementing the counter changes a LaunchedEffect key, which starts a fresh scope
            // read.
            scope.launch { serviceVersion.intValue++ }
        }
        bridge.addServiceObserver(observer)
        onDispose { bridge.removeServiceObserver(observer) }
    }

    LaunchedEffect(resumeRequest, serviceVersion.intValue) {
        status = withContext(Dispatchers.IO) {
            readScopeStatus(context, bridge)
        }
    }

    var opening by remember { mutableStateOf(false) }
    status?.let { text ->
        FluixScopeWarningCard(
            text = text,
            onClick = {
                if (!opening) {
                    opening = true
                    scope.launch {
                        try {
                            launchLsposed(context)
                        } finally {
                            opening = false
                        }
                    }
                }
            },
        )
    }
}
