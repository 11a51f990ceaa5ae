/*
 * The README's start command for the module (not a test of it): the Xposed stand-in's host runs, for
 * the process that -Dprocess names (system_server, or a package of META-INF/xposed/scope.list), the
 * class that java_init.list names, inside Robolectric (Android's host here, so that hook classes have a
 * main Looper), and prints the framework log. It plays a hooked process, not the app: its Application is
 * a plain android.app.Application (not the manifest's CameraSettingsBridge, which would publish the
 * app's own settings again), so the hook classes read what the app published.
 * Run only by name: mvn -B -ntp -q test -Dtest=StartModule
 */
package dev.ralrolio.flymemod

import io.github.libxposed.host.XposedHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartModule {
    @Test
    fun start() = XposedHost.main(arrayOf(System.getProperty("process", "system_server")))
}
