/*
 * Draws a circular power button wholly in onDraw: a pulsing outer halo, a dark disc with inner
 * glows, a power symbol and the button text, all in a 218-unit design square scaled to the view.
 * setConnectionState records when the state changed and the scale at that moment, so scaleAt eases
 * to the new target without a jump. While visible and enabled or connecting, each frame schedules
 * the next.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class GlassPowerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatButton(context, attrs) {

    enum class State { IDLE, CONNECTING, CONNECTED }

    private val started = SystemClock.uptimeMillis()
    private var state = State.IDLE
    private var changed = 0.0
    private var fromScale = 1.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val density = resources.displayMetrics.density

    init {
        // Removing the background leaves all painting to onDraw.
        background = null
        isAllCaps = false
        setPadding(0, 0, 0, 0)
    }

    private fun seconds() = (SystemClock.uptimeMillis() - started) / 1000.0

    // Smoothstep from the previous scale to the target; while connecting the target breathes slightly
    private fun scaleAt(now: Double): Double {
        val elapsed = (now - changed).coerceAtLeast(0.0)
        val duration = if (state == State.CONNECTING) 0.28 else 0.40
        val t = (elapsed / duration).coerceAtMost(1.0)
        val eased = t * t * (3 - 2 * t)
        // Smoothstep: t 0.5 gives 0.5, t 0.25 gives 0.156. While connecting, the target swings
        // between 1.0 and 0.945 with a 2.2 s period, starting at 1.0.
        val target = if (state == State.CONNECTING) 1.0 - 0.055 * (1 - cos(elapsed * PI * 2 / 2.2)) / 2 else 1.0
        return fromScale + (target - fromScale) * eased
    }

    fun setConnectionState(value: State) {
        if (state == value) return
        val now = seconds()
        // Capturing the current scale before switching state makes the new easing start where the
        // old one was, even mid-animation; a repeated state returns early above so nothing
        // restarts.
        fromScale = scaleAt(now)
        changed = now
        state = value
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val preferred = (208 * density).toInt()
        val width = resolveSize(preferred, widthMeasureSpec)
        val height = resolveSize(preferred, heightMeasureSpec)
        // Square of the smaller resolved side, preferring 208 dp each way.
        val side = minOf(width, height)
        setMeasuredDimension(side, side)
    }

    override fun onDraw(canvas: Canvas) {
        val now = seconds()
        val connecting = state == State.CONNECTING
        val connected = state == State.CONNECTED
        // Ranges 0 to 1, with a 4 s period when idle and 2.2 s otherwise.
        val pulseProgress = (1 - cos(PI * now * 2 / if (state == State.IDLE) 4.0 else 2.2)) / 2
        val tint = when {
            !isEnabled && !connecting -> Color.rgb(125, 140, 165)
            connected -> Color.rgb(137, 240, 209)
            else -> Color.rgb(160, 222, 255)
        }
        val warm = if (connected) tint else Color.rgb(153, 135, 255)
        canvas.save()
        canvas.scale(width / 218f, height / 218f)
        val scale = scaleAt(now).toFloat()
        canvas.scale(scale, scale, 109f, 109f)

        val outerAlpha = when {
            !isEnabled && !connecting -> 20
            else -> ((if (connecting) 65 else if (connected) 35 else 28) + pulseProgress * (if (connecting) 32 else if (connected) 18 else 90)).toInt()
        }
        fun alpha(colour: Int, value: Int) =
            Color.argb(value, Color.red(colour), Color.green(colour), Color.blue(colour))
        paint.style = Paint.Style.FILL
        // Faint inside, strongest at 0.84 of the radius and transparent at the edge, forming a
        // ring outside the 91-unit disc.
        paint.shader = RadialGradient(109f, 109f, 108f, intArrayOf(alpha(tint, 6), alpha(tint, 15), alpha(tint, outerAlpha), alpha(tint, 0)), floatArrayOf(0f, .66f, .84f, 1f), Shader.TileMode.CLAMP)
        canvas.drawCircle(109f, 109f, 108f, paint)

        paint.shader = LinearGradient(109f, 18f, 109f, 200f, intArrayOf(Color.argb(235, 37, 67, 96), Color.argb(240, 15, 38, 61)), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(109f, 109f, 91f, paint)

        canvas.save()
        // Clipping to the disc keeps the larger inner glows and the pressed overlay inside it; the
        // matching restore removes the clip.
        canvas.clipPath(Path().apply { addCircle(109f, 109f, 91f, Path.Direction.CW) })
        val gx = cos(0.65)
        val gy = sin(0.65)
        paint.shader = RadialGradient(109f, 109f, 91f * 1.5f, intArrayOf(alpha(tint, if (connected) 38 else 48), 0), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(109f, 109f, 91f, paint)
        paint.shader = RadialGradient(109f, 109f, 91f * 1.3f, intArrayOf(alpha(warm, if (connected) 28 else 40), 0), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(109f, 109f, 91f, paint)
        if (isPressed) {
            paint.shader = null
            paint.color = Color.argb(30, 220, 245, 255)
            canvas.drawCircle(109f, 109f, 91f, paint)
        }
        canvas.restore()

        paint.style = Paint.Style.STROKE
        paint.shader = null
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = alpha(tint, 45)
        paint.strokeWidth = 11f
        // Drawn twice: a wide translucent stroke as a halo, then a thin solid one on top.
        symbol(canvas, 109f, 109f)
        paint.color = tint
        paint.strokeWidth = 3.6f
        symbol(canvas, 109f, 109f)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        // The size is in design units, so the text scales with the view as well as with the font
        // scale.
        paint.textSize = 15f * resources.configuration.fontScale
        canvas.drawText(text.toString(), 109f, 109f + 46f, paint)
        canvas.restore()
        // The loop stops when the button is hidden, or disabled while not connecting; another
        // invalidation, such as the one in setConnectionState, restarts it.
        if (isShown && windowVisibility == VISIBLE && (isEnabled || connecting)) postInvalidateOnAnimation()
    }

    private fun symbol(canvas: Canvas, x: Float, y: Float) {
        // An arc of radius 23 centred 16 above the point starts at -55° and sweeps 290°, leaving a
        // 70° gap at the top for the stroke from 47 to 21 above the point.
        canvas.drawArc(x - 23f, y - 39f, x + 23f, y + 7f, -55f, 290f, false, paint)
        canvas.drawLine(x, y - 47f, x, y - 21f, paint)
    }
}
