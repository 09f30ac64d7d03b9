/*
 * Draws a dimmed rounded bar as wide as sample in place of the spanned text, as a loading
 * placeholder.
 */
package com.tormevio.messvpn

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import android.widget.TextView
import kotlin.math.ceil

internal class LoadingTextSpan(
    private val host: TextView,
    private val sample: String
) : ReplacementSpan() {
    /**
     * Copies the paint's font metrics so the line keeps normal text height, and returns sample's
     * width whatever the span covers.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, metrics: Paint.FontMetricsInt?): Int {
        metrics?.apply {
            val source = paint.fontMetricsInt
            top = source.top
            ascent = source.ascent
            descent = source.descent
            bottom = source.bottom
            leading = source.leading
        }
        return ceil(paint.measureText(sample)).toInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Draws with a copy of the paint, so clearing the shader and setting alpha 75 of 255 leave
        // the original paint unchanged.
        val skeleton = Paint(paint).apply {
            shader = null
            color = host.currentTextColor
            alpha = 75
        }
        val metrics = paint.fontMetrics
        // With ascent -40, descent 10 and baseline 100, the bar spans 71.2 to 101, and a radius of
        // 14.9 rounds its ends.
        val textTop = y + metrics.ascent * 0.72f
        val textBottom = y + metrics.descent * 0.10f
        val radius = (textBottom - textTop) / 2f
        canvas.drawRoundRect(x, textTop, x + paint.measureText(sample), textBottom, radius, radius, skeleton)
    }
}
