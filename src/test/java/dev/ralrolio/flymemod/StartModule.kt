/*
 * The README's start command for the module (not a test of it): the Xposed stand-in's host runs, for
 * the process that -Dprocess names (system_server, or a package of META-INF/xposed/scope.list), the
 * class that java_init.list names, inside Robolectric (Android's host here, so that hook classes have a
 * main Looper), and prints the framework log. Run only by name: mvn -B -ntp -q test -Dtest=StartModule
 */
package dev.ralrolio.flymemod

import io.github.libxposed.host.XposedHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartModule {
    @Test
    fun start() = XposedHost.main(arrayOf(System.getProperty("process", "system_server")))
}
