/*
 * Draws a small stroked outline icon, as a Drawable, whose shape is picked by a kind string. Each
 * of the four fixed shapes is laid out on a 24-unit grid, and draw maps that grid onto whatever
 * bounds the host sets, so the same coordinates serve any size. One shared paint holds the colour
 * and stroke style, and setAlpha and setColorFilter change that paint and then request a redraw.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class MenuLineIcon(context: Context, private val kind: String) : Drawable() {
    /**
     * The intrinsic size is 19dp converted to pixels and truncated, so at density 2.0 the icon is
     * 38 px square.
     */
    private val side = (19f * context.resources.displayMetrics.density).toInt()
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFAABBD7.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun getIntrinsicWidth(): Int = side
    override fun getIntrinsicHeight(): Int = side

    override fun draw(canvas: Canvas) {
        val restorePoint = canvas.save()
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Stroke width scales with the grid as well: at 38 px bounds the factor is 38/24 ≈ 1.58,
        // so the 1.7 stroke comes out at about 2.7 px.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        val path = Path()
        // Any kind other than the three named strings falls to the last branch, which draws a
        // circle crossed by a narrow oval and a horizontal line.
        when (kind) {
            "update" -> {
                canvas.drawArc(4f, 4f, 20f, 20f, 40f, 280f, false, brush)
                path.moveTo(15f, 4f)
                path.lineTo(20f, 4f)
                path.lineTo(20f, 9f)
                canvas.drawPath(path, brush)
            }
            "mess" -> {
                path.moveTo(4f, 5f)
                path.lineTo(20f, 5f)
                path.lineTo(20f, 17f)
                path.lineTo(9f, 17f)
                path.lineTo(4f, 20f)
                path.close()
                canvas.drawPath(path, brush)
                canvas.drawLine(8f, 10f, 16f, 10f, brush)
                canvas.drawLine(8f, 14f, 13f, 14f, brush)
            }
            "telegram" -> {
                path.moveTo(21f, 3f)
                path.lineTo(12.2f, 21f)
                path.lineTo(8.4f, 13.3f)
                path.lineTo(3f, 10.8f)
                path.close()
                canvas.drawPath(path, brush)
                canvas.drawLine(8.4f, 13.3f, 16.6f, 6.4f, brush)
            }
            else -> {
                canvas.drawCircle(12f, 12f, 9f, brush)
                canvas.drawOval(8f, 3f, 16f, 21f, brush)
                canvas.drawLine(3f, 12f, 21f, 12f, brush)
            }
        }
        // Restoring to the saved count undoes the translate and scale, so the host's canvas is
        // left as it was found.
        canvas.restoreToCount(restorePoint)
    }

    override fun setAlpha(alpha: Int) {
        brush.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        brush.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
