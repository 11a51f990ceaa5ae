/*
 * Picks and runs shell commands that open an Xposed manager screen, and reports the outcome as an
 * LsposedLaunchResult. execute first classifies the framework from the reported names. It probes
 * for a vectord process only when the names are inconclusive. It then tries that framework's
 * activity-start commands in order and falls back to a secret-code broadcast if none starts. Every
 * command goes through the caller's runCommand, so this object runs nothing itself.
 */
package dev.ralrolio.flymemod

import android.os.Build
import java.util.Locale

object LsposedLaunchPlan {
    const val LSPOSED_MANAGER_COMMAND =
        "am start -W -n org.lsposed.manager/.ui.activity.MainActivity"
    const val VECTOR_MANAGER_COMMAND =
        "am start -W -n org.matrix.vector.manager/.ui.MainActivity"
    const val VECTOR_HOST_COMMAND =
        "am start -W -a android.intent.action.MAIN -c org.matrix.vector.manager.LAUNCH_MANAGER -f 0x10000000 -n com.android.shell/.BugreportWarningActivity"
    const val VECTOR_DAEMON_CHECK = "pidof vectord 2>/dev/null || pgrep -x vectord 2>/dev/null"

    /**
     * A VECTOR match returns at once, so it wins over an LSPOSED match in either order:
     * ["LSPosed", "Vector"] gives VECTOR, and an empty list gives UNKNOWN.
     */
    fun frameworkFromNames(names: Iterable<String>): XposedFramework {
        var sawLsposed = false
        for (name in names.map { it.lowercase(Locale.ROOT) }) {
            when {
                "vector" in name -> return XposedFramework.VECTOR
                "lsposed" in name -> sawLsposed = true
            }
        }
        return if (sawLsposed) XposedFramework.LSPOSED else XposedFramework.UNKNOWN
    }

    /**
     * The detected framework's own manager command comes first, and UNKNOWN uses the LSPOSED
     * order.
     */
    fun directCommands(framework: XposedFramework): List<String> =
        when (framework) {
            XposedFramework.VECTOR -> listOf(
                VECTOR_MANAGER_COMMAND,
                VECTOR_HOST_COMMAND,
                LSPOSED_MANAGER_COMMAND,
            )
            XposedFramework.LSPOSED,
            XposedFramework.UNKNOWN -> listOf(
                LSPOSED_MANAGER_COMMAND,
                VECTOR_MANAGER_COMMAND,
            )
        }

    /**
     * An sdkInt of 29 or above selects the telephony action, and lower values select the provider
     * action.
     */
    fun secretCodeCommand(sdkInt: Int = Build.VERSION.SDK_INT): String {
        val action =
            if (sdkInt >= 29) {
                "android.telephony.action.SECRET_CODE"
            } else {
                "android.provider.Telephony.SECRET_CODE"
            }
        return "am broadcast -a $action -d android_secret_code://5776733 android"
    }

    /**
     * Null output counts as not started, and so does output containing "Error:" even when "Status:
     * ok" is also present.
     */
    fun isActivityStarted(output: String?): Boolean =
        output != null &&
            "Status: ok" in output &&
            "Error:" !in output

    /**
     * True when any whitespace-separated token is all digits, so "812 913" gives true, while blank
     * or null output gives false.
     */
    fun hasPidOutput(output: String?): Boolean =
        output
            ?.trim()
            ?.split(Regex("\\s+"))
            ?.any { part -> part.isNotEmpty() && part.all { it.isDigit() } } == true

    fun execute(
        connectedFrameworks: Iterable<String>,
        sdkInt: Int = Build.VERSION.SDK_INT,
        runCommand: (String) -> String?,
    ): LsposedLaunchResult {
        var framework = frameworkFromNames(connectedFrameworks)
        if (framework == XposedFramework.UNKNOWN &&
            hasPidOutput(runCommand(VECTOR_DAEMON_CHECK))
        ) {
            framework = XposedFramework.VECTOR
        }

        // any stops at the first command whose output shows a started activity, so later commands
        // are not run.
        val opened = directCommands(framework).any { command ->
            isActivityStarted(runCommand(command))
        }
        if (opened) return LsposedLaunchResult.OPENED

        // No manager activity could be started; fall back to the secret-code broadcast.
        val fallback = runCommand(secretCodeCommand(sdkInt)) != null
        return if (fallback) LsposedLaunchResult.BROADCAST_SENT else LsposedLaunchResult.FAILED
    }
}
