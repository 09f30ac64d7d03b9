/*
 * Paints a full-view backdrop: a diagonal three-stop linear gradient overlaid by three radial
 * glows that fade to transparent. onSizeChanged rebuilds the shader list for each new size. onDraw
 * then fills the whole view once per shader in list order, so the glows blend over the base.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot

class GlassBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var layers: List<Shader> = emptyList()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero dimension keeps the previous shaders; before the first non-zero size the list is
        // empty and nothing is drawn.
        if (w == 0 || h == 0) return
        val width = w.toFloat()
        val height = h.toFloat()
        // Radial glow reaching the given fraction of the distance to the farthest corner
        fun glow(x: Float, y: Float, radius: Float, color: Int): RadialGradient {
            val centerX = width * x
            val centerY = height * y
            // Example: at 1000×2000 with x 0.08 and y 0.04, the centre is (80, 80) and the
            // farthest corner lies 920 by 1920 away, so hypot ≈ 2129 and the reach ≈ 1277 at
            // radius 0.60.
            val reach = hypot(maxOf(centerX, width - centerX), maxOf(centerY, height - centerY)) * radius
            return RadialGradient(centerX, centerY, reach, color, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        }
        layers = listOf(
            LinearGradient(0f, 0f, width, height, intArrayOf(0xFF0C1629.toInt(), 0xFF121D36.toInt(), 0xFF0A1425.toInt()), floatArrayOf(0f, 0.48f, 1f), Shader.TileMode.CLAMP),
            glow(0.08f, 0.04f, 0.60f, 0x572B8AE8),
            glow(0.94f, 0.28f, 0.55f, 0x458653D6),
            glow(0.70f, 0.90f, 0.50f, 0x290EA79D)
        )
    }

    override fun onDraw(canvas: Canvas) {
        layers.forEach {
            paint.shader = it
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }
}
