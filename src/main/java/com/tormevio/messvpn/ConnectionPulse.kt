package com.tormevio.messvpn

/** Breathing scale animation while connecting; stopping lets the current cycle finish. */
class ConnectionPulse {
    private val halfDuration = 850L
    private var running = false
    private var connecting = false
    private var started = 0L
    private var finish = 0L

    /** A restart while the previous cycle is still running keeps its phase;
     *  stopping rounds the end up to the end of the current cycle. */
    fun connecting(value: Boolean, now: Long) {
        if (value == connecting) return
        if (value) {
            // A restart during the wind-down keeps the running phase, so the scale does not jump.
            if (!running || now >= finish) {
                started = now
                running = true
            }
            finish = Long.MAX_VALUE
        } else if (running) {
            val elapsed = (now - started).coerceAtLeast(0L)
            val cycle = halfDuration * 2
            // Rounds up to a whole cycle: with a 1700 ms cycle, elapsed 2000 gives finish =
            // started + 3400. Elapsed 0 ends at once.
            finish = started + ((elapsed + cycle - 1) / cycle) * cycle
        }
        connecting = value
    }

    fun scale(now: Long): Float {
        if (!running || (!connecting && now >= finish)) return 1f
        val cycle = halfDuration * 2
        val phase = ((now - started).coerceAtLeast(0L) % cycle).toDouble() / cycle
        val triangle = if (phase < 0.5) phase * 2 else 2 - phase * 2
        val eased = UiTheme.bezier(triangle, 0.42, 0.0, 0.58, 1.0)
        // Shrinks by at most 4.5% at the middle of each cycle.
        return (1 - 0.045 * eased).toFloat()
    }
}
