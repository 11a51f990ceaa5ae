/*
 * The README's start command for the app (not a test of it): Robolectric, the Android host here, starts
 * MainActivity from the manifest (with its Application), with the page that -Dpage names, taps the texts
 * that -Dtaps lists (comma-separated, in order; the last one drawn when a text shows more than once),
 * lets the screen settle, writes a PNG of it and prints the texts on screen and the latest toast (after
 * each tap too). Before MainActivity starts, the installed packages of the phone stand-in's state folder
 * are installed in Android's package manager, so the app and its root commands see one phone, and with
 * -Dlistener=granted the notification listener is granted, bound and connected, as Android does.
 * Run only by name: mvn -B -ntp -q test -Dtest=StartApp [-Dpage=...] [-Dtaps=...] [-Dlistener=granted]
 */
package dev.ralrolio.flymemod

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Settings.Global, Secure and System are the phone stand-in's, which the app's root commands write.
@Config(
    qualifiers = "w393dp-h852dp-xhdpi",
    shadows = [DeviceSettingsShadows.GlobalTable::class, DeviceSettingsShadows.SecureTable::class, DeviceSettingsShadows.SystemTable::class],
)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Each installed line of the packages file (NAME APK system|user STATE 1), as pm lists them.
        File(DeviceSettingsShadows.STATE, "packages").takeIf { it.isFile }?.readLines()
            ?.map { it.trim().split(Regex("\\s+")) }?.filter { it.size == 5 && it[4] == "1" }?.forEach { (name) ->
                shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                    packageName = name
                    applicationInfo = ApplicationInfo().apply { packageName = name; processName = name }
                })
            }
        if (System.getProperty("listener") == "granted") {
            shadowOf(context.getSystemService(NotificationManager::class.java))
                .setNotificationListenerAccessGranted(ComponentName(context, HiddenNotificationsService::class.java), true)
            Robolectric.buildService(HiddenNotificationsService::class.java).create().bind().get().onListenerConnected()
        }
        val intent = Intent(context, MainActivity::class.java)
        System.getProperty("page")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("flymemod_settings_page", it) }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { text ->
            val node = compose.onAllNodesWithText(text).onLast()
            runCatching { node.performScrollTo() }
            node.performClick()
            println("tapped: $text")
            settle()
            toast()
        }
        val out = File(System.getProperty("out", "target/start/screen.png")).absoluteFile
        out.parentFile.mkdirs()
        out.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("texts on screen:")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  ${it.text}") }
        toast()
        println("screen: $out")
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }

    /**
     * Two seconds of the screen's clock and of the main Looper's (for work the app delays there, such as
     * the notification listener's refresh), with real time between for work off the main thread (root commands).
     */
    private fun settle() = repeat(4) {
        Thread.sleep(250)
        compose.mainClock.advanceTimeBy(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
    }
}
