/*
 * Text view that fades between contents and can show pulsing dots or a shimmer. pending, loaded
 * and present hide a placeholder until the real text has arrived and the view has been presented,
 * then fade the text in. value cross-fades from a bitmap snapshot of the old rendering to the new
 * one. onDraw measures progress from changed over 280 ms and keeps requesting frames while a fade,
 * shimmer or dots are active.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.cos

class MotionTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    var shimmer = false
    var dots = false

    private val animationPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Snapshot of the previous rendering; changed of 0 means no fade is running.
     */
    private var before: Bitmap? = null
    private var changed = 0L
    private var waiting = false
    private var presented = true

    init {
        setTextIsSelectable(false)
        isFocusable = false
        includeFontPadding = false
    }

    fun pending(sample: String) {
        waiting = true
        presented = false
        super.setText(sample)
        invalidate()
    }

    /**
     * Whichever of present and loaded comes last starts the fade-in.
     */
    fun present() {
        if (presented) return
        presented = true
        before = null
        if (!waiting) changed = SystemClock.uptimeMillis()
        invalidate()
    }

    fun loaded(value: String) {
        if (!waiting && this.text.toString() == value) return
        val animate = waiting
        waiting = false
        super.setText(value)
        before = null
        if (animate && presented) changed = SystemClock.uptimeMillis()
        invalidate()
    }

    fun value(value: String, color: Int = currentTextColor, showDots: Boolean = false) {
        if (text.toString() == value && currentTextColor == color && dots == showDots) return
        // Captures the current look, a running fade included; if the view is not shown or laid
        // out, the change is instant.
        val snapshot = if (isShown && width > 0 && height > 0) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
        } else null
        before = snapshot
        dots = showDots
        // Leaves room for three dots, whose right edge is 11.25 + 1.25 = 12.5 dp past the left
        // padding.
        minimumWidth = if (showDots) (16 * resources.displayMetrics.density).toInt() else 0
        super.setText(value)
        setTextColor(color)
        changed = if (snapshot == null) 0 else SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (waiting || !presented) return
        val now = SystemClock.uptimeMillis()
        val eased = if (changed == 0L) 1f else UiTheme.ease((now - changed) / 280f)
        before?.let {
            if (eased < 1f) {
                animationPaint.alpha = ((1f - eased) * 255).toInt()
                canvas.drawBitmap(it, 0f, 0f, animationPaint)
            } else before = null
        }
        val opacityLayer = if (eased < 1f)
            canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), (255 * eased).toInt())
        else canvas.save()

        if (dots) {
            val density = resources.displayMetrics.density
            val phase = (now / 1200.0) * Math.PI * 2
            repeat(3) { index ->
                val level = 0.3 + 0.7 * (0.5 + 0.5 * cos(phase - index * 0.8))
                animationPaint.color = currentTextColor
                animationPaint.alpha = (255 * level).toInt()
                canvas.drawCircle(
                    paddingLeft + (1.25f + index * 5f) * density,
                    baseline - 2.75f * density,
                    1.25f * density,
                    animationPaint
                )
            }
        } else {
            val layout = layout
            val left = if (layout != null && layout.lineCount > 0) layout.getLineLeft(0) else 0f
            val right = if (layout != null && layout.lineCount > 0) layout.getLineRight(0)
            else paint.measureText(text.toString())
            paint.shader = if (shimmer) UiTheme.sweep(left, right - left) else null
            super.onDraw(canvas)
            // Cleared so the shimmer shader is not left on the text paint.
            paint.shader = null
        }
        canvas.restoreToCount(opacityLayer)
        if (isShown && windowVisibility == VISIBLE && (eased < 1f || shimmer || dots)) postInvalidateOnAnimation()
    }
}
