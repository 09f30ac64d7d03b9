/*
 * Resolves a host to an IPv4 dotted-quad string, caching it per host in the "server_addresses"
 * preferences under "<host>.address" and "<host>.updated". resolve returns a fresh cached value if
 * there is one. Otherwise it tries the system resolver through the given Network, then a
 * DNS-over-HTTPS lookup over that same network, and finally the stale cached address. cached
 * ignores age, and invalidate clears both keys.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.Network
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.URLEncoder

object EndpointCache {
    /**
     * Six hours in milliseconds; entries this old or older are looked up again.
     */
    private const val MAX_AGE = 6 * 60 * 60 * 1000L

    private fun valid(value: String?): Boolean = value?.split('.')?.takeIf { it.size == 4 }?.all {
        it.matches(Regex("[0-9]{1,3}")) && it.toInt() <= 255
    } == true

    /**
     * commit writes synchronously, so a resolve made right after this already misses the cache.
     */
    fun invalidate(context: Context, host: String) {
        context.getSharedPreferences("server_addresses", Context.MODE_PRIVATE).edit()
            .remove("$host.address")
            .remove("$host.updated")
            .commit()
    }

    fun cached(context: Context, host: String): String? {
        val address = context.getSharedPreferences("server_addresses", Context.MODE_PRIVATE)
            .getString("$host.address", null)
        return address?.takeIf(::valid)
    }

    fun resolve(context: Context, network: Network, host: String): String {
        val prefs = context.getSharedPreferences("server_addresses", Context.MODE_PRIVATE)
        val previous = prefs.getString("$host.address", null)
        val age = System.currentTimeMillis() - prefs.getLong("$host.updated", 0L)
        // A missing timestamp reads as 0, giving an age far above MAX_AGE, and a timestamp in the
        // future gives a negative age; both force a new lookup.
        if (valid(previous) && age in 0 until MAX_AGE) return previous!!

        val address = try {
            network.getAllByName(host).firstOrNull { it is Inet4Address }?.hostAddress
                ?: error(AppLanguage.localizedContext(context).getString(R.string.server_no_ipv4))
        } catch (_: Exception) {
            // System resolver failed: fall back to DNS-over-HTTPS, then to the stale cached address
            try {
                val endpoint = URL("https://1.1.1.1/dns-query?name=${URLEncoder.encode(host, "UTF-8")}&type=A")
                val connection = network.openConnection(endpoint) as HttpURLConnection
                try {
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 8_000
                    connection.setRequestProperty("accept", "application/dns-json")
                    val json = connection.inputStream.bufferedReader().use { it.readText() }
                    val response = JSONObject(json)
                    // Status 0 is a successful DNS answer and type 1 below is an A record; a
                    // missing Answer array or no valid A entry throws, reaching the fallback.
                    check(response.optInt("Status", -1) == 0) { "Check failed." }
                    val answers = response.getJSONArray("Answer")
                    (0 until answers.length())
                        .map(answers::getJSONObject)
                        .first { it.optInt("type") == 1 && valid(it.optString("data")) }
                        .getString("data")
                } finally {
                    connection.disconnect()
                }
            } catch (dohError: Exception) {
                // The stale address is returned at any age without refreshing its timestamp;
                // without one, the DoH error propagates and the system resolver's error is
                // dropped.
                if (valid(previous)) return previous!! else throw dohError
            }
        }
        prefs.edit()
            .putString("$host.address", address)
            .putLong("$host.updated", System.currentTimeMillis())
            .apply()
        return address
    }
}
