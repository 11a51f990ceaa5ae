/*
 * Runs as root through app_process (see MonetBlack.apply): enable registers and turns on a
 * fabricated overlay on android that sets the dark Monet background colours to pure black; disable
 * unregisters it. It prints MONET_BLACK_OK, or MONET_BLACK_ERROR:<message> and exits with 1.
 */
package dev.ralrolio.flymemod

import android.content.om.FabricatedOverlay
import android.content.om.IOverlayManager
import android.content.om.OverlayIdentifier
import android.content.om.OverlayManagerTransaction
import android.os.ServiceManager
import android.util.TypedValue
import kotlin.system.exitProcess

object MonetBlackCommand {
    private const val OWNER = "com.android.shell"
    private const val NAME = "flymemod_monet_black"
    private val BLACK = listOf(
        "system_neutral1_900", "system_neutral1_1000", "system_background_dark",
        "system_surface_dark", "system_surface_dim_dark", "system_surface_container_lowest_dark",
    )

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            val overlays = IOverlayManager.Stub.asInterface(ServiceManager.getService("overlay"))
            val transaction = OverlayManagerTransaction.Builder()
            when (args.firstOrNull()) {
                "enable" -> {
                    val overlay = FabricatedOverlay.Builder(OWNER, NAME, "android").apply {
                        BLACK.forEach { setResourceValue("android:color/$it", TypedValue.TYPE_INT_COLOR_ARGB8, 0xFF000000.toInt()) }
                    }.build()
                    transaction.registerFabricatedOverlay(overlay).setEnabled(overlay.identifier, true)
                }
                "disable" -> transaction.unregisterFabricatedOverlay(OverlayIdentifier(OWNER, NAME))
                else -> error("usage: enable|disable <apk>")
            }
            overlays.commit(transaction.build())
            println("MONET_BLACK_OK")
        } catch (error: Throwable) {
            println("MONET_BLACK_ERROR:${error.message ?: error}")
            exitProcess(1)
        }
    }
}
