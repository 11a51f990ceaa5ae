/*
 * Gathers framework names from the application's xposed services and runs the launch plan on the
 * IO dispatcher, with runRoot as the command runner. It then shows a toast matching the result on
 * the main thread.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.os.Build
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun launchLsposed(context: Context) {
    // An application context that is not a CameraSettingsBridge yields no names, and a service
    // whose frameworkName throws is dropped. With no names, the plan falls back on its vectord
    // probe.
    val bridge = context.applicationContext as? CameraSettingsBridge
    val names = bridge?.xposedServices()
        ?.mapNotNull { service -> runCatching { service.frameworkName }.getOrNull() }
        ?: emptyList()
    val result = withContext(Dispatchers.IO) {
        LsposedLaunchPlan.execute(names, Build.VERSION.SDK_INT, ::runRoot)
    }
    val message =
        when (result) {
            LsposedLaunchResult.OPENED -> "已打开 LSPosed 管理器"
            LsposedLaunchResult.BROADCAST_SENT -> "已发送意图；若未打开，请在拨号盘输入 *#*#5776733#*#*"
            LsposedLaunchResult.FAILED -> "启动失败，请检查 LSPosed 安装及 root 授权"
        }
    withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
