/*
 * Paints a full-area background: a diagonal three-stop gradient, then two soft elliptical glows.
 * Their positions and radii are fractions of the width and height, so the result scales with any
 * size.
 */
package com.tormevio.messvpn

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

fun paintMessBackground(canvas: Canvas, w: Float, h: Float) {
    if (w <= 0 || h <= 0) return
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.shader = LinearGradient(
        0f, 0f, w * 0.53f, h,
        intArrayOf(0xFF0B1C36.toInt(), 0xFF152B49.toInt(), 0xFF1B1C49.toInt()),
        floatArrayOf(0f, 0.53f, 1f), Shader.TileMode.CLAMP
    )
    canvas.drawRect(0f, 0f, w, h, paint)
    glow(canvas, w, h, paint, 0.95f, 0.30f, 0.92f, 0.85f, 0x6B483677, null)
    glow(canvas, w, h, paint, 0.25f, 0.33f, 0.97f, 0.69f, 0x80415677.toInt(), 0x302A436B)
}

/**
 * Translating and scaling turns the unit circle into an ellipse with radii w * scaleX and h *
 * scaleY. center and 0xFFFFFF keeps the RGB and zeroes the alpha, so the glow fades to transparent
 * at its edge: 0x6B483677 becomes 0x00483677.
 */
private fun glow(canvas: Canvas, w: Float, h: Float, paint: Paint, x: Float, y: Float, scaleX: Float, scaleY: Float, center: Int, mid: Int?) {
    canvas.save()
    canvas.translate(x * w, y * h)
    canvas.scale(w * scaleX, h * scaleY)
    paint.shader = if (mid == null)
        RadialGradient(0f, 0f, 1f, intArrayOf(center, center and 0xFFFFFF, center and 0xFFFFFF),
            floatArrayOf(0f, 0.88f, 1f), Shader.TileMode.CLAMP)
    else
        RadialGradient(0f, 0f, 1f, intArrayOf(center, mid, center and 0xFFFFFF, center and 0xFFFFFF),
            floatArrayOf(0f, 0.64f, 0.91f, 1f), Shader.TileMode.CLAMP)
    canvas.drawOval(-1f, -1f, 1f, 1f, paint)
    canvas.restore()
}
