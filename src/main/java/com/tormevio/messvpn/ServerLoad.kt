/*
 * Holds one server's load in hundredths of a percent with an expiry on the elapsed-realtime clock,
 * formats it, and parses per-node loads from a JSON payload.
 */
package com.tormevio.messvpn

import android.os.SystemClock
import java.math.BigDecimal
import org.json.JSONObject

data class ServerLoad(val hundredths: Long, val expires: Long) {
    fun expired() = SystemClock.elapsedRealtime() >= expires

    fun text(en: Boolean): String {
        // Example: 1250 gives 12.50, then 12.5, and "12,5%" when en is false.
        val value = BigDecimal.valueOf(hundredths, 2).stripTrailingZeros().toPlainString()
            .let { if (en) it else it.replace('.', ',') }
        return "$value%"
    }

    companion object {
        fun parse(json: JSONObject, started: Long): Map<String, ServerLoad> {
            val result = mutableMapOf<String, ServerLoad>()
            val nodes = json.optJSONArray("nodes") ?: return result
            for (index in 0 until nodes.length()) {
                val node = nodes.optJSONObject(index) ?: continue
                val load = node.optLong("loadPercentHundredths", -1)
                val validity = node.optLong("validForSeconds")
                // Keeps only non-null, non-negative loads valid for 1 to 30 seconds, so started
                // must come from elapsedRealtime for expired() to hold.
                if (!node.isNull("loadPercentHundredths") && load >= 0 && validity in 1..30) {
                    result[node.optString("id")] = ServerLoad(load, started + validity * 1_000)
                }
            }
            return result
        }
    }
}
