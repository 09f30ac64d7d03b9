/*
 * Builds one horizontal card row for a server: a flag, the name over a status line, and a fixed
 * 100×39 dp block of ping and load values with their labels. The constructor only creates and
 * styles the views. setProbe fills in the name, status and ping, setLoad fills in the load, and
 * setChosen switches the selected background. Each call picks English or Russian text afresh. A
 * placeholder card is dimmed, disabled and hides its metrics.
 */
package com.tormevio.messvpn

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.math.BigDecimal
import java.math.RoundingMode

class ServerCardView(
    context: Context,
    val server: MessServer,
    val placeholder: Boolean = false
) : LinearLayout(context) {

    private val density = resources.displayMetrics.density
    private val name = TextView(context)
    private val status = MotionTextView(context)
    private val ping = MotionTextView(context)
    private val load = MotionTextView(context)
    private val pingLabel = TextView(context)
    private val loadLabel = TextView(context)
    private val metrics = FrameLayout(context)

    var canSelect = false
        private set
    private var chosen: Boolean? = null
    private var lastMillis: Long? = null

    init {
        name.setTextColor(UiTheme.white)
        name.textSize = 14f
        name.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        name.includeFontPadding = false
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        status.textSize = 11f
        status.setTextColor(UiTheme.muted)
        status.maxLines = 1
        status.ellipsize = TextUtils.TruncateAt.END
        ping.textSize = 13.2f; ping.setTextColor(UiTheme.muted)
        ping.letterSpacing = 0.035f
        ping.isSingleLine = true
        load.textSize = 13.2f; load.setTextColor(UiTheme.muted)
        load.letterSpacing = 0.035f
        load.isSingleLine = true
        pingLabel.textSize = 11f
        pingLabel.includeFontPadding = false
        pingLabel.setTextColor(UiTheme.muted)
        loadLabel.textSize = 11f
        loadLabel.includeFontPadding = false
        loadLabel.setTextColor(UiTheme.muted)

        setOrientation(HORIZONTAL)
        setGravity(Gravity.CENTER_VERTICAL)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // Minimum height grows with the system font scale but never drops below 66 dp: a scale of
        // 1.3 gives 85 dp before density, and 0.9 stays at 66.
        setMinimumHeight(dp((66f * resources.configuration.fontScale.coerceAtLeast(1f)).toInt()))

        val flag = TextView(context)
        flag.text = server.flag
        flag.textSize = 25f
        flag.includeFontPadding = false
        flag.gravity = Gravity.CENTER
        addView(flag, LayoutParams(dp(30), dp(30)))

        val middle = LinearLayout(context)
        middle.orientation = VERTICAL
        middle.addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        middle.addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) })
        addView(middle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(14)
            marginEnd = dp(4)
        })

        // Labels sit in a left column and their values start 54 dp to the right. Each row is 20 dp
        // tall, with the load row about 19–21 dp below the ping row.
        metrics.addMetric(pingLabel, 0, 2)
        metrics.addMetric(loadLabel, 0, 21)
        metrics.addMetric(ping, 54, 0)
        metrics.addMetric(load, 54, 19)
        addView(metrics, LayoutParams(dp(100), dp(39)))
        if (placeholder) { metrics.visibility = GONE; alpha = 0.42f; isEnabled = false; isClickable = false; isFocusable = false }
        // chosen starts as null, so this first call always assigns the background.
        setChosen(false)
    }

    /**
     * Truncates toward zero, so 14 dp at density 2.625 gives 36 px.
     */
    private fun dp(value: Int) = (value * density).toInt()
    private val en get() = AppLanguage.selected(context) == "en"

    private fun FrameLayout.addMetric(view: View, left: Int, top: Int) {
        addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(20)).apply {
            leftMargin = dp(left); topMargin = dp(top)
        })
    }

    fun setProbe(millis: Long?, recommended: Boolean, allowed: Boolean, reachable: Boolean? = null) {
        lastMillis = millis
        // Recomputed on every probe. A placeholder is never selectable, whatever the caller
        // allows.
        canSelect = allowed && !placeholder
        name.text = server.displayName(context)
        if (placeholder) { status.value(if (en) "Unavailable" else "Недоступен", UiTheme.muted); return }
        // A measured ping decides reachability; without one the caller's hint is used.
        val state = if (millis != null) millis >= 0L else reachable
        val text = when (state) {
            true -> if (en) "Available" else "Доступен"
            false -> context.getString(R.string.probe_no_response)
            null -> if (en) "Checking…" else "Проверка…"
        }
        status.shimmer = state == null
        status.value(text, when (state) { true -> UiTheme.green; false -> UiTheme.red; null -> UiTheme.muted })
        pingLabel.text = if (en) "Ping" else "Пинг"
        loadLabel.text = if (en) "Load" else "Загрузка"
        val hasPing = millis != null && millis >= 0L
        val pingText = if (!hasPing) "" else {
            val ru = !en
            // Below 10_000 the raw number is shown, such as 850 ms. Above that it becomes seconds
            // rounded to one decimal: 12_345 shows 12.3 s (12,3 с in Russian), and 20_000 shows 20
            // s once trailing zeros are stripped.
            val (value, unit) = if (millis!! < 10_000L) millis.toString() to (if (ru) "мс" else "ms")
            else BigDecimal.valueOf(millis, 3).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().let {
                (if (ru) it.replace('.', ',') else it) to (if (ru) "с" else "s")
            }
            "$value $unit"
        }
        // Ping colors: up to 100 is green, up to 200 is amber, and anything slower is red. Without
        // a ping the field is cleared and muted.
        ping.value(pingText, if (hasPing) metricColor(millis!!, 100, 200) else UiTheme.muted, !hasPing)
        contentDescription = server.displayName(context) + ", " + text
    }
    fun setLoad(value: ServerLoad?) {
        if (placeholder) return
        // An expired load counts as missing and clears the field. A known load is colored by
        // hundredths: green up to 6_000, amber up to 8_000, red above that.
        val known = value != null && !value.expired()
        load.value(if (known) value!!.text(en) else "", if (known) metricColor(value!!.hundredths, 6_000L, 8_000L) else UiTheme.muted, !known)
    }
    private fun metricColor(value: Long, good: Long, warning: Long) = when { value <= good -> UiTheme.green; value <= warning -> 0xFFE6BD68.toInt(); else -> UiTheme.red }

    fun setChosen(value: Boolean) {
        isSelected = value
        // The background drawable is rebuilt only when the chosen state changes, while isSelected
        // is set on every call.
        if (chosen != value) { chosen = value; background = UiTheme.serverSurface(context, value) }
    }
}
