/*
 * Runs a restart command through su on an IO thread and exposes a Compose-observable loading flag
 * while it runs. execute drops reentrant calls, can wait for SystemFontStore to become ready
 * before calling runRestart, and shows a toast only on failure. A hint toast is posted for 500 ms
 * later and cancelled as soon as font readiness resolves. The finally block resets all shared
 * state so the next call can run.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 通过 root 执行重启命令，并保存重启期间的界面状态 */
object RestartUiState {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later restarts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** 正在重启：连点重入守卫 */
    private var running = false

    /** 重启期间是否显示加载遮罩（由 blackout 决定） */
    var showLoading by mutableStateOf(false)
        private set

    /**
     * waitForFonts=true 时先等 SystemFontStore 就绪再重启；等待超过 500ms 时提示正在准备。
     */
    fun execute(
        context: Context,
        command: String,
        blackout: Boolean = false,
        scopeRestart: Boolean = false,
        waitForFonts: Boolean = false
    ) {
        // A call made while a restart is in flight is dropped, not queued.
        if (running) return
        running = true
        showLoading = blackout
        val applicationContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        // The hint rechecks this flag, so a toast already due never shows once either readiness
        // callback has cleared it.
        val preparing = java.util.concurrent.atomic.AtomicBoolean(waitForFonts)
        val hint = Runnable {
            if (preparing.get())
                Toast.makeText(applicationContext, R.string.ui_font_restart_preparing, Toast.LENGTH_SHORT).show()
        }
        if (waitForFonts) main.postDelayed(hint, 500)
        scope.launch {
            try {
                val ok = withContext(Dispatchers.IO) {
                    if (waitForFonts) {
                        val fut = CompletableFuture<Boolean?>()
                        SystemFontStore.whenReady(applicationContext, {
                            preparing.set(false)
                            main.removeCallbacks(hint)
                            fut.complete(runRestart(scopeRestart, applicationContext, command))
                        }, { e ->
                            preparing.set(false)
                            main.removeCallbacks(hint)
                            Log.e("FlymeMod", "Zygote restart cancelled: fonts not ready", e)
                            fut.complete(null)
                        })
                        // Blocks this IO thread until one callback completes the future; null
                        // marks the fonts-not-ready case.
                        fut.get()
                    } else {
                        runRestart(scopeRestart, applicationContext, command)
                    }
                }
                // null means fonts were not ready, false means the command failed or threw, and
                // true stays silent.
                when (ok) {
                    null -> Toast.makeText(applicationContext, R.string.ui_font_restart_failed, Toast.LENGTH_LONG).show()
                    false -> Toast.makeText(applicationContext, "重启失败，请检查 root 授权", Toast.LENGTH_SHORT).show()
                    else -> {}
                }
                // 成功时不弹提示
            } finally {
                preparing.set(false)
                main.removeCallbacks(hint)
                running = false
                showLoading = false
            }
        }
    }

    private fun runRestart(scopeRestart: Boolean, applicationContext: Context, command: String): Boolean =
        try {
            val cmd = if (scopeRestart) ScopeRestartPlan.command(applicationContext) else command
            val proc = ProcessBuilder("su", "-c", cmd)
                .redirectErrorStream(true)
                .start()
            // Draining the merged output before waitFor keeps the child from stalling on a full
            // pipe.
            proc.inputStream.bufferedReader().use { while (it.readLine() != null) {} }
            proc.waitFor() == 0
        } catch (e: Throwable) {
            false
        }
}
