/*
 * Draws a status dot that animates itself. Each draw works out a breathing factor from uptime,
 * fills a radial glow and a solid center in the current color, then asks for another frame while
 * the host view is shown, visible and focused. Drawing happens in a 19-unit box that is scaled to
 * the bounds.
 */
package com.tormevio.messvpn

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.SparseArray
import android.view.View
import kotlin.math.cos

/**
 * Status dot with a breathing radial glow around a solid center, drawn in a
 * 19 by 19 unit box. Glow shaders are cached per alpha pair.
 */
class ConnectionStatusDot(private val host: View) : Drawable() {
    private val side = (19f * host.resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowShaders = SparseArray<Shader>()

    var color: Int = 0xFFF16E80.toInt()
        set(value) {
            if (field == value) return
            field = value
            // Cached shaders hold the old color, so every one of them is dropped.
            glowShaders.clear()
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 19f, bounds.height() / 19f)

        val phase = SystemClock.uptimeMillis() / 1_000.0 * Math.PI
        // The factor repeats every 2.6 s and runs from 0.66 at t=0 up to 1.0 at t=1.3 s. The glow
        // alpha then spans 66 to 100 and the halo alpha 29 to 45.
        val breathing = (0.66 + 0.34 * (1 - cos(phase * 2 / 2.6)) / 2).toFloat()
        val glowAlpha = (100 * breathing).toInt()
        val haloAlpha = (45 * breathing).toInt()
        // The glow alpha sits above bit 8 and the halo alpha, which is at most 45, in the low
        // byte: 100 and 45 give 25645. This keeps the cache to a few dozen shaders per color.
        val key = (glowAlpha shl 8) or haloAlpha

        paint.shader = glowShaders.get(key) ?: RadialGradient(
            9.5f, 9.5f, 9f,
            intArrayOf(tint(glowAlpha), tint(haloAlpha), tint(0)),
            floatArrayOf(0f, 0.4f, 1f),
            Shader.TileMode.CLAMP
        ).also { glowShaders.put(key, it) }
        canvas.drawCircle(9.5f, 9.5f, 9f, paint)
        paint.shader = null

        paint.color = tint((255 * breathing).toInt())
        canvas.drawCircle(9.5f, 9.5f, 3.5f, paint)

        canvas.restoreToCount(save)
        // Once the host is hidden or loses focus, the frame loop stops until something else
        // invalidates the drawable.
        if (host.isShown && host.windowVisibility == View.VISIBLE && host.hasWindowFocus()) {
            host.postInvalidateOnAnimation()
        }
    }

    /**
     * Swaps the alpha byte of color for the given alpha and keeps its RGB.
     */
    private fun tint(alpha: Int) = alpha shl 24 or (color and 0xFFFFFF)
    /**
     * Alpha and color filters from callers are ignored; only color and breathing affect output.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Deprecated("Deprecated in API")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun getIntrinsicWidth(): Int = side
    override fun getIntrinsicHeight(): Int = side
}
