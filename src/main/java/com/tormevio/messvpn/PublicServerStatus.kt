/*
 * Fetches a server-load JSON document and keeps two JSON files in app storage: the last status
 * response with the wall-clock time its request began, and per-server ping results tagged with the
 * current non-VPN network. store and ping are synchronized and write through AtomicFile, while
 * read turns any failure into an empty object. snapshot merges both files into nodes and pings,
 * dropping entries that are stale, dated in the future, from another network or malformed.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.math.min
import org.json.JSONObject

object PublicServerStatus {
    fun fetch(socksPort: Int? = null, cancelled: () -> Boolean = { false }): JSONObject {
        val body = ByteArrayOutputStream()
        // The overall time limit is 4,000 ms on a direct request and 8,000 ms when a SOCKS port is
        // given.
        UpdateHttp.get("https://updates.example/vpn/api/server-load", body, 32_768, totalMs = if (socksPort == null) 4_000 else 8_000, cancelled = cancelled, socksPort = socksPort)
        // Throws if the body is not valid JSON, so callers must handle the failure.
        return JSONObject(body.toString(StandardCharsets.UTF_8.name()))
    }
    private fun file(context: Context, name: String) = AtomicFile(File(context.filesDir, name))
    /**
     * A missing, unreadable or non-JSON file yields an empty object, so callers never see an
     * exception here.
     */
    private fun read(context: Context, name: String): JSONObject = runCatching { file(context, name).openRead().bufferedReader(StandardCharsets.UTF_8).use { JSONObject(it.readText()) } }.getOrDefault(JSONObject())
    /**
     * finishWrite replaces the file only after a full write; on any error failWrite discards the
     * partial output, so the previous content survives before the error is rethrown.
     */
    private fun write(context: Context, name: String, value: JSONObject) { val target = file(context, name); val output = target.startWrite(); try { output.write(value.toString().toByteArray(StandardCharsets.UTF_8)); target.finishWrite(output) } catch (error: Throwable) { target.failWrite(output); throw error } }
    /**
     * The key is sorted so network order does not matter, e.g. two networks give
     * "a:wlan0|b:rmnet0", and any error gives "unknown".
     */
    fun networkKey(context: Context): String = runCatching { val manager = context.getSystemService(ConnectivityManager::class.java); manager.allNetworks.filter { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true }.map { "${it.networkHandle}:${manager.getLinkProperties(it)?.interfaceName}" }.sorted().joinToString("|") }.getOrDefault("unknown")
    /**
     * Converts the elapsedRealtime start into wall-clock time: a request started 2,000 ms ago is
     * stored with at = now - 2,000.
     */
    @Synchronized fun store(context: Context, response: JSONObject, started: Long) { runCatching { write(context, "server-status.json", JSONObject().put("at", System.currentTimeMillis() - (SystemClock.elapsedRealtime() - started)).put("response", response)) } }
    /**
     * The read-modify-write runs under the lock so concurrent pings do not lose entries, and a new
     * ping for the same id replaces the old one.
     */
    @Synchronized fun ping(context: Context, id: String, millis: Long) { val value = read(context, "server-pings.json"); value.put(id, JSONObject().put("millis", millis).put("at", System.currentTimeMillis()).put("network", networkKey(context))); runCatching { write(context, "server-pings.json", value) } }
    /**
     * In Node, a null reachable means unknown, an empty host means no valid probe host, and port 0
     * means no valid probe port.
     */
    data class Node(val reachable: Boolean?, val host: String, val port: Int, val load: ServerLoad?); data class Snapshot(val nodes: Map<String, Node>, val pings: Map<String, Long>)
    fun snapshot(context: Context): Snapshot {
        /**
         * A missing "at" reads as 0, which makes age very large, so no reachability survives.
         */
        val stored = read(context, "server-status.json"); val age = System.currentTimeMillis() - stored.optLong("at", 0L); val response = stored.optJSONObject("response") ?: JSONObject(); val nodes = mutableMapOf<String, Node>()
        // A status stored in the future (clock moved back) is ignored
        if (age >= 0L) {
            // Age is clamped to one day before the response time is expressed on the
            // elapsedRealtime clock.
            val loads = ServerLoad.parse(response, SystemClock.elapsedRealtime() - min(age, 86_400_000L)); val array = response.optJSONArray("nodes")
            // Reachability is kept only while fresh: with statusValidForSeconds 30, an age of
            // 25,000 ms keeps it and 31,000 ms makes it null. Ids failing the pattern are skipped,
            // and a duplicate id keeps the last entry.
            for (index in 0 until (array?.length() ?: 0)) { val node = array!!.optJSONObject(index) ?: continue; val id = node.optString("id"); if (!id.matches(Regex("[a-z0-9][a-z0-9_-]{0,39}"))) continue; val validFor = node.optLong("statusValidForSeconds", 0L); var reachable: Boolean? = null; if (validFor in 1..90 && age < validFor * 1_000 && node.opt("reachable") is Boolean) reachable = node.getBoolean("reachable"); var host = node.optString("probeHost"); if (!host.matches(Regex("[A-Za-z0-9.-]{1,253}"))) host = ""; var port = node.optInt("probePort", 0); if (port !in 1..65535) port = 0; nodes[id] = Node(reachable, host, port, loads[id]?.takeUnless { it.expired() }) }
        }
        /**
         * A ping dated in the future has a negative age and is dropped.
         */
        val pings = mutableMapOf<String, Long>(); val storedPings = read(context, "server-pings.json"); val network = networkKey(context)
        // Pings only count on the same network; failed ones (negative millis) expire sooner
        storedPings.keys().forEach { id -> val ping = storedPings.optJSONObject(id) ?: return@forEach; val age = System.currentTimeMillis() - ping.optLong("at", 0L); val millis = ping.optLong("millis", -1L); if (ping.optString("network") == network && age in 0 until if (millis < 0) 10_000 else 300_000) pings[id] = millis }
        return Snapshot(nodes, pings)
    }
}
