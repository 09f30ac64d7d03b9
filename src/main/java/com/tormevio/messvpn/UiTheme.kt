/*
 * Supplies shared colors, rounded gradient backgrounds, a moving highlight shader and easing
 * curves for the UI. The two surface builders scale their dp radius by display density. sweep
 * computes its position from uptime, so building it again on each redraw moves the highlight. ease
 * and bezier map progress in 0..1 to eased values.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock

internal object UiTheme {
    val white = 0xFFF4FAFF.toInt()
    val muted = 0xFF9CB8D3.toInt()
    val green = 0xFF4BD46D.toInt()
    val red = 0xFFEF9AA2.toInt()

    /**
     * The radius is in dp: 14 at density 2.0 gives 28 px. The unchosen state repeats one color, so
     * it draws as a flat fill.
     */
    fun surface(context: Context, chosen: Boolean = true, radius: Float = 14f) =
        GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            if (chosen) intArrayOf(
                0xA1334365.toInt(),
                0xA12B3A5D.toInt(),
                0xA3263458.toInt(),
            ) else intArrayOf(0x521D4765, 0x521D4765),
        ).apply { cornerRadius = radius * context.resources.displayMetrics.density }

    fun serverSurface(context: Context, chosen: Boolean): GradientDrawable {
        // Unchosen server cards share the plain surface with its default 14 dp radius.
        if (!chosen) return surface(context, false)
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(0xC33D5279.toInt(), 0xC335486D.toInt(), 0xC32E4066.toInt()),
        ).apply {
            cornerRadius = 14 * context.resources.displayMetrics.density
            // The stroke is the density rounded to the nearest pixel and at least 1 px: density
            // 2.625 gives 3 px, and 0.75 gives 1 px.
            setStroke((context.resources.displayMetrics.density + 0.5f).toInt().coerceAtLeast(1), 0x6687BDE7)
        }
    }

    fun sweep(left: Float, width: Float): Shader {
        val size = width.coerceAtLeast(1f)
        // This cycles from 0 up to just below 1 every 1700 ms of uptime.
        val value = (SystemClock.uptimeMillis() % 1700).toFloat() / 1700f
        // The center runs from left minus half the width to left plus 1.5 widths, so the band
        // enters and leaves past both edges. With width 200 and value 0.5, x is left + 100.
        val x = left + (-0.5f * size + 2 * size * value)
        // The band spans 33% of the width on each side of x, and CLAMP keeps the muted color
        // beyond it.
        val band = size * 0.33f
        return LinearGradient(
            x - band, 0f, x + band, 0f,
            intArrayOf(muted, 0xFFE5EFF9.toInt(), muted), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP,
        )
    }

    /**
     * This is smoothstep: 0.25 gives 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
     */
    fun ease(t: Float): Float {
        val value = t.coerceIn(0f, 1f)
        return value * value * (3 - 2 * value)
    }

    /**
     * This is a cubic Bezier from (0,0) to (1,1) with control points (x1,y1) and (x2,y2).
     * Bisection on t assumes x rises with t, which holds when x1 and x2 lie in 0..1.
     */
    fun bezier(p: Double, x1: Double, y1: Double, x2: Double, y2: Double): Double {
        if (p <= 0) return 0.0
        if (p >= 1) return 1.0
        var low = 0.0
        var high = 1.0
        var t = 0.0
        // 28 halvings shrink the interval to 2^-28, about 3.7e-9.
        repeat(28) {
            t = (low + high) / 2
            val x = 3 * (1 - t) * (1 - t) * t * x1 + 3 * (1 - t) * t * t * x2 + t * t * t
            if (x < p) low = t else high = t
        }
        return 3 * (1 - t) * (1 - t) * t * y1 + 3 * (1 - t) * t * t * y2 + t * t * t
    }
}
