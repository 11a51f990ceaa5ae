/*
 * Paints two translucent vertical strips along the left and right screen edges that show where a
 * back swipe is accepted. Their heights come from the real display size, the rotation, the
 * navigation bar height and an optional system bottom inset. Their widths come from
 * BackGestureWidthHooks for the current amount. The canvas is shifted by the root view's screen
 * position, so the strips land in screen coordinates.
 */
package dev.ralrolio.flymemod

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.Surface
import android.view.View

internal class BackGestureRegionDrawable(private val root: View) : Drawable() {
    var amount = 32

    private val paint = Paint().apply {
        color = Color.argb(72, 32, 108, 255)
    }
    private val resources: Resources = root.resources
    private val density = resources.displayMetrics.density
    private val navbar = dimension("navigation_bar_gesture_height", 48f)
    /**
     * The value is read in dp, with the navbar height converted back through density as the
     * fallback, then multiplied back out to pixels.
     */
    private val systemUiBottom = deviceConfig("back_gesture_bottom_height", navbar / density) * density

    private fun dimension(name: String, fallback: Float): Int {
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else (density * fallback).toInt()
    }

    /**
     * Looks up DeviceConfig by reflection, so a reflective or security failure returns the
     * fallback instead of throwing.
     */
    private fun deviceConfig(name: String, fallback: Float): Float {
        return try {
            val clazz = Class.forName("android.provider.DeviceConfig")
            val method = clazz.getMethod(
                "getFloat",
                String::class.java,
                String::class.java,
                Float::class.javaPrimitiveType
            )
            method.invoke(null, "systemui", name, fallback) as Float
        } catch (_: ReflectiveOperationException) {
            fallback
        } catch (_: SecurityException) {
            fallback
        }
    }

    override fun draw(canvas: Canvas) {
        // While the view has no display, nothing is drawn.
        val display = root.display ?: return
        val size = Point()
        display.getRealSize(size)
        val location = IntArray(2)
        root.getLocationOnScreen(location)
        val portrait = display.rotation == Surface.ROTATION_0 || display.rotation == Surface.ROTATION_180
        // In portrait the strips start a quarter down the screen. For example, a height of 2400
        // gives a top of 600, and with a navbar of 96 the bottom is min(2400 - 144, 2400 -
        // systemUiBottom).
        val top = if (portrait) size.y / 4 else 0
        val bottom = minOf(
            (if (portrait) size.y - navbar / 2 * 3 else size.y - size.y / 4).toFloat(),
            size.y - systemUiBottom
        )
        val width = BackGestureWidthHooks.widthPixels(root.context, amount)
        val left = width
        val right = width

        canvas.save()
        // Cancels the view's screen offset so the rectangles are drawn in screen coordinates.
        canvas.translate(-location[0].toFloat(), -location[1].toFloat())
        canvas.drawRect(0f, top.toFloat(), left.toFloat(), bottom, paint)
        canvas.drawRect((size.x - right).toFloat(), top.toFloat(), size.x.toFloat(), bottom, paint)
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
