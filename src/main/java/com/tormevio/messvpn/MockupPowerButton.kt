/*
 * Draws an animated circular button for three connection states by mixing per-state colors and
 * face layers with weights that move toward the active state. setConnectionState stores the
 * current weights in from and colorsFrom, restarts the clock in changed and informs the
 * ConnectionPulse. Each onDraw then calls update, which rebuilds weights and colors from that
 * snapshot and the elapsed time. All drawing uses a 250-unit-wide design space centered on the
 * disc at (125, 83). onDraw keeps posting the next frame while the view is visible and not
 * covered.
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
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import kotlin.math.roundToInt
import kotlin.math.sqrt

class MockupPowerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    enum class State { IDLE, CONNECTING, CONNECTED }

    /**
     * When true, onDraw stops scheduling further frames.
     */
    var covered = false
    private var state = State.IDLE
    /**
     * Start time of the current state transition; started keeps the construction time as a fixed
     * origin for the glow cycle.
     */
    private var changed = SystemClock.uptimeMillis()
    private val started = changed
    private val pulse = ConnectionPulse()
    /**
     * One entry per State ordinal: weights drive face and glow alpha, colors drive blend, and from
     * and colorsFrom hold the values at the last state change.
     */
    private val weights = doubleArrayOf(1.0, 0.0, 0.0)
    private val from = weights.copyOf()
    private val colors = weights.copyOf()
    private val colorsFrom = weights.copyOf()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    /**
     * Each color table is indexed by State ordinal and mixed by blend.
     */
    private val edge = intArrayOf(0xFF4B303E.toInt(), 0xFF2B3E52.toInt(), 0xFF2B503E.toInt())
    private val middle = intArrayOf(0xFF3C2B3A.toInt(), 0xFF233446.toInt(), 0xFF234333.toInt())
    private val core = intArrayOf(0xFFF74B67.toInt(), 0xFF5380AB.toInt(), 0xFF5EE280.toInt())
    private val rim = intArrayOf(0xFFFA7C91.toInt(), 0xFF6B98C0.toInt(), 0xFF66F1C9.toInt())
    private val symbol = intArrayOf(0xFFFFE0E1.toInt(), 0xFFC1D5E7.toInt(), 0xFFB9F4C9.toInt())

    private val glowShaders = arrayOf(
        RadialGradient(125f, 83f, 176.777f,
            intArrayOf(Color.argb(140, 246, 70, 95), Color.argb(89, 246, 64, 91), Color.argb(46, 239, 55, 86),
                Color.argb(19, 231, 48, 81), 0),
            floatArrayOf(0f, 0.31f, 0.48f, 0.61f, 0.74f), Shader.TileMode.CLAMP),
        RadialGradient(125f, 83f, 176.777f,
            intArrayOf(Color.argb(125, 85, 230, 118), Color.argb(71, 72, 217, 108), Color.argb(31, 57, 190, 94),
                Color.argb(8, 45, 161, 77), 0),
            floatArrayOf(0f, 0.28f, 0.43f, 0.56f, 0.68f), Shader.TileMode.CLAMP)
    )
    private val baseShader = LinearGradient(0f, 22f, 0f, 144f,
        intArrayOf(0xFF283744.toInt(), 0xFF24323E.toInt(), 0xFF283744.toInt()),
        floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    /**
     * These gradients run from y 22 to 144, the disc's top and bottom (83 minus and plus 61).
     */
    private val faceShaders = Array(3) { i ->
        LinearGradient(0f, 22f, 0f, 144f,
            intArrayOf(edge[i], middle[i], edge[i]),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
    }
    private val tintShaders = Array(3) { i ->
        fun tintShader(alphaValue: Int) =
            Color.argb(alphaValue, Color.red(core[i]), Color.green(core[i]), Color.blue(core[i]))
        RadialGradient(125f, 83f, sqrt(2f) * 61f,
            intArrayOf(tintShader(intArrayOf(102, 61, 84)[i]), tintShader(intArrayOf(56, 28, 46)[i]),
                tintShader(0), tintShader(0)),
            floatArrayOf(0f, if (i == 1) 0.53f else 0.45f, 0.78f, 1f), Shader.TileMode.CLAMP)
    }
    private val discClip = Path().apply { addCircle(125f, 83f, 61f, Path.Direction.CW) }

    init {
        background = null
        setAllCaps(false)
        setPadding(0, 0, 0, 0)
    }

    /**
     * raw is the elapsed fraction of a 620 ms transition, clamped to 0..1, and is reshaped by two
     * UiTheme.bezier curves: value for weights and color for colors. Each entry moves from its
     * snapshot toward 1 for the active state and 0 otherwise. For example, going from IDLE to
     * CONNECTED gives weights[0] = 1 - value and weights[2] = value, so their sum stays 1
     * throughout.
     */
    private fun update(now: Long) {
        val raw = ((now - changed) / 620.0).coerceIn(0.0, 1.0)
        val value = UiTheme.bezier(raw, 0.42, 0.0, 0.58, 1.0)
        val color = UiTheme.bezier(raw, 0.25, 0.1, 0.25, 1.0)
        for (i in 0..2) {
            weights[i] = from[i] + ((if (i == state.ordinal) 1.0 else 0.0) - from[i]) * value
            colors[i] = colorsFrom[i] + ((if (i == state.ordinal) 1.0 else 0.0) - colorsFrom[i]) * color
        }
    }

    @JvmOverloads
    fun setConnectionState(value: State, animate: Boolean = true) {
        if (!animate) {
            state = value
            // Backdating changed by 620 ms makes update see raw = 1, so later frames reproduce the
            // final one-hot values set here.
            changed = SystemClock.uptimeMillis() - 620
            for (i in 0..2) {
                val final = if (i == value.ordinal) 1.0 else 0.0
                weights[i] = final; from[i] = final; colors[i] = final; colorsFrom[i] = final
            }
            pulse.connecting(value == State.CONNECTING, SystemClock.uptimeMillis())
            invalidate()
            return
        }
        // Only animated calls ignore a repeat of the current state.
        if (value == state) return
        val now = SystemClock.uptimeMillis()
        // Sampling the current mix before the snapshot lets an interrupted transition continue
        // from where it visibly is instead of jumping.
        update(now)
        weights.copyInto(from)
        colors.copyInto(colorsFrom)
        pulse.connecting(value == State.CONNECTING, now)
        changed = now
        state = value
        invalidate()
    }

    /**
     * Requests 250 dp by the mockup_power_height dimension, and resolveSize applies the parent's
     * constraints.
     */
    override fun onMeasure(w: Int, h: Int) {
        setMeasuredDimension(
            resolveSize((250 * density).toInt(), w),
            resolveSize(resources.getDimensionPixelSize(R.dimen.mockup_power_height), h)
        )
    }

    /**
     * Sums each channel weighted by colors, so [0.5, 0, 0.5] averages entries 0 and 2; rounding
     * and clamping keep the result in 0..255.
     */
    private fun blend(values: IntArray): Int {
        fun channel(function: (Int) -> Int) =
            values.indices.sumOf { function(values[it]) * colors[it] }.roundToInt().coerceIn(0, 255)
        return Color.rgb(channel(Color::red), channel(Color::green), channel(Color::blue))
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        update(now)
        canvas.save()
        // Maps the 250-unit width onto the view, then shifts so design y 83 sits at the vertical
        // middle: a 500 by 400 px view scales by 2 and translates by 400 / 2 / 2 - 83 = 17 units.
        canvas.scale(width / 250f, width / 250f)
        canvas.translate(0f, height / (width / 250f) / 2f - 83f)
        val designScale = 1.3688525f
        canvas.scale(designScale, designScale, 125f, 83f)
        // Triangle wave over 2400 ms that rises 0 to 1 in the first half and falls back in the
        // second; the alpha below is 0.27 at bezier output 0 and 1.0 at output 1.
        val phase = (((now - started) % 2400) / 2400.0).let { if (it < 0.5) it * 2 else 2 * (1 - it) }
        val alpha = UiTheme.bezier(phase, 0.42, 0.0, 0.58, 1.0) * 0.73 + 0.27
        paint.style = Paint.Style.FILL
        // Only the idle and connected states have a glow.
        for (i in 0..2 step 2) {
            val weight = weights[i]
            if (weight <= 0.001) continue
            paint.alpha = (255 * alpha * weight).toInt()
            // i / 2 maps state indices 0 and 2 to the two glow shaders.
            paint.shader = glowShaders[i / 2]
            canvas.drawCircle(125f, 83f, 176.777f, paint)
        }
        paint.alpha = 255
        canvas.save()
        // The pulse scale applies only to the disc and symbol, so the glow above stays unscaled.
        val scale = pulse.scale(now)
        canvas.scale(scale, scale, 125f, 83f)
        paint.shader = baseShader
        canvas.drawCircle(125f, 83f, 61f, paint)
        repeat(3) { i ->
            val tint = weights[i]
            if (tint <= 0.001) return@repeat
            // Each face is stacked over the base with alpha equal to its weight, so faces
            // cross-fade during a transition.
            paint.alpha = (255 * tint).toInt()
            paint.shader = faceShaders[i]
            canvas.drawCircle(125f, 83f, 61f, paint)
            canvas.save()
            canvas.clipPath(discClip)
            paint.shader = tintShaders[i]
            canvas.drawCircle(125f, 83f, 61f, paint)
            canvas.restore()
        }
        paint.alpha = 255
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        paint.color = blend(rim)
        // Setting color also sets alpha, so this alpha must come after it.
        paint.alpha = 64
        canvas.drawCircle(125f, 83f, 61f, paint)
        paint.alpha = 255
        paint.color = blend(symbol)
        paint.strokeWidth = 4.984375f
        paint.strokeCap = Paint.Cap.ROUND
        // The open ring centers near y 85.2 ((sqrt(304) - 15) * 0.90625 is about 2.21) with radius
        // 23 * 0.90625. sweep is about 49.3 degrees, so the arc starts at -49.3 and runs 278.6
        // degrees clockwise. That leaves an 81.4 degree gap at the top for the line from about y
        // 60.3 to 83.
        val run = (sqrt(304.0).toFloat() - 15) * 0.90625f + 83f
        val sweep = Math.toDegrees(Math.atan2(sqrt(304.0), 15.0)).toFloat()
        val box = 23 * 0.90625f
        canvas.drawArc(125f - box, run - box, 125f + box, run + box, -sweep, 180 + sweep * 2, false, paint)
        canvas.drawLine(125f, 83f - 25 * 0.90625f, 125f, 83f, paint)
        paint.style = Paint.Style.FILL
        canvas.restore()
        canvas.restore()
        // Frames continue only while the view is shown, its window is visible and covered is
        // false.
        if (!covered && isShown && windowVisibility == VISIBLE) postInvalidateOnAnimation()
    }
}
