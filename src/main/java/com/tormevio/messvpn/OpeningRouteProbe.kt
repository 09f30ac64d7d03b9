/*
 * Runs a private Xray instance on one Android network and measures which local route ports reach
 * the internet for a server. start() writes the config and runs the engine; measure() races health
 * requests through candidate ports in tiers. Live requests and races sit in concurrent sets so
 * close() can cancel them from another thread, and the closed flag is rechecked between steps.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.Network
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.amnezia.vpn.protocol.xray.libXray.DialerController
import org.amnezia.vpn.protocol.xray.libXray.LibXray
import org.json.JSONObject

internal class OpeningRouteProbe(
    private val context: Context,
    private val network: Network,
) : Closeable {
    data class Result(val millis: Long, val port: Int)

    private val closed = AtomicBoolean()
    private val requests = ConcurrentHashMap.newKeySet<HealthRequest>()
    private val races = ConcurrentHashMap.newKeySet<RouteProbeRace<HotTunnelRoutes.Node>>()
    private val directory = context.getDir("opening-probe", Context.MODE_PRIVATE)
    private val config = File(directory, "opening-config.json")
    private var routes: HotTunnelRoutes? = null
    private var nodes: List<HotTunnelRoutes.Node> = emptyList()
    private val preferences = context.getSharedPreferences("opening_probe_routes", Context.MODE_PRIVATE)
    private val networkKey = PublicServerStatus.networkKey(context)
    /**
     * Sockets the engine opens are bound to the probe's network; any failure, including an invalid
     * descriptor, reports false instead of throwing.
     */
    private val dialer = object : DialerController {
        override fun protectFd(fd: Long): Boolean = runCatching {
            ParcelFileDescriptor.fromFd(fd.toInt()).use { network.bindSocket(it.fileDescriptor) }
            true
        }.getOrDefault(false)
    }

    @Synchronized
    fun start() {
        check(!closed.get())
        // Only the first available server is configured, and first() throws when none is
        // available.
        val server = ServerSelection.available(context).first()
        val profile = H1ServerProfile.load(context, server)
        // Grabs a free loopback port by binding port 0 and closing the socket at once; only the
        // number is kept for the proxy inbound.
        val direct = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket -> socket.localPort }
        val exact = EndpointCache.cached(context, profile.host) ?: profile.host
        val hot = HotTunnelRoutes.create(context, server, exact, direct)
        routes = hot
        // Without hot routes there is a single node on the direct port, flagged lte when the
        // profile has xhttp or lteReserve.
        nodes = hot?.nodes ?: listOf(
            HotTunnelRoutes.Node(server, "proxy", direct, profile.xhttp != null || profile.lteReserve),
        )
        config.writeText(hot?.config ?: profile.config(exact, direct))
        LibXray.initXray(directory.absolutePath)
        check(LibXray.registerDialerController(dialer).isNullOrBlank()) { "Probe network binding failed" }
        check(
            NativeXrayRuntime.run(
                directory.absolutePath,
                config.absolutePath,
                32L * 1024L * 1024L,
            ).isNullOrBlank(),
        ) { "Probe engine failed" }
        Log.i("MessOpeningProbe", "started nodes=${nodes.size}")
    }

    fun measure(key: String): Result? {
        if (closed.get()) return null
        val measured = ConcurrentHashMap<HotTunnelRoutes.Node, Long>()
        val serverNodes = nodes.filter { it.server.key == key }
        val paid = routes?.preferredPaid
        // A stored route is reused only if it was saved on the same network key within the last 90
        // seconds; for example, one saved 30 000 ms ago passes, while a negative age from a clock
        // change fails.
        val cachedNode = serverNodes.firstOrNull {
            preferences.getString("$key.network", null) == networkKey &&
                (System.currentTimeMillis() - preferences.getLong("$key.at", 0L)) in 0L..90_000L &&
                preferences.getString("$key.route", null) == it.identity
        }
        val cached = cachedNode?.let { node ->
            measureFirst(measured, key, listOf(node), 4_500L)
        }
        // Tiers run in order, each only when the previous found nothing: the cached route for 4.5
        // s, then non-LTE routes for 6.5 s, then LTE routes with the preferred paid identity first
        // and the rest by paidPriority, for 20 s.
        val selected = cached
            ?: measureFirst(measured, key, serverNodes.filter { !it.lte }, 6_500L)
            ?: measureFirst(
                measured,
                key,
                serverNodes.filter { it.lte }.sortedWith(
                    compareBy<HotTunnelRoutes.Node> { if (it.identity == paid) 0 else 1 }
                        .thenBy { it.paidPriority },
                ),
                20_000L,
            )
        // The winner is stored per server key, so the next call within 90 seconds on this network
        // tries it first.
        if (selected != null && !closed.get()) {
            preferences.edit()
                .putString("$key.network", networkKey)
                .putString("$key.route", selected.identity)
                .putLong("$key.at", System.currentTimeMillis())
                .apply()
        }
        // A winner without a recorded time reports 1.
        return selected?.let { Result(measured[it] ?: 1L, it.port) }
    }

    private fun measureFirst(
        measured: ConcurrentHashMap<HotTunnelRoutes.Node, Long>,
        serverKey: String,
        candidates: List<HotTunnelRoutes.Node>,
        timeout: Long,
    ): HotTunnelRoutes.Node? {
        if (candidates.isEmpty() || closed.get()) return null
        val race = RouteProbeRace<HotTunnelRoutes.Node>()
        races += race
        return try {
            race.first(candidates, timeout) { candidate, cancellation ->
                if (closed.get()) return@first false
                // LTE candidates get a 12 s budget instead of 6 s.
                val request = HealthRequest(
                    if (candidate.lte) 12_000L else 6_000L,
                    3_000,
                    4_000,
                )
                requests += request
                try {
                    // Success needs the request to register before cancellation, a non-null exit
                    // address through the candidate port, and no close or cancellation afterwards;
                    // only then is its time recorded.
                    cancellation.register(request) &&
                        !closed.get() &&
                        request.exitAddress("https://1.1.1.1/cdn-cgi/trace", candidate.port) != null &&
                        !closed.get() &&
                        !cancellation.cancelled &&
                        run {
                            measured[candidate] =
                                request.transferMillis ?: 1L
                            Log.i(
                                "MessOpeningProbe",
                                "healthy server=$serverKey bypass=${candidate.lte} millis=${measured[candidate]}",
                            )
                            true
                        }
                } catch (error: Exception) {
                    if (!closed.get() && !cancellation.cancelled) {
                        Log.i(
                            "MessOpeningProbe",
                            "unavailable server=$serverKey bypass=${candidate.lte} code=${DiagnosticEvents.errorCode(error)}",
                        )
                    }
                    false
                } finally {
                    // Each request is removed from both sets and closed whatever the outcome.
                    cancellation.release(request)
                    requests -= request
                    request.close()
                }
            }
        } finally {
            races -= race
            race.close()
        }
    }

    fun status(port: Int): JSONObject? = PublicServerStatus.fetch(port) { closed.get() }

    @Synchronized
    override fun close() {
        // Only the first call proceeds; live requests and races are cancelled before the routes
        // and the engine are stopped.
        if (!closed.compareAndSet(false, true)) return
        requests.forEach { it.cancel() }
        races.forEach { it.close() }
        routes?.close()
        runCatching { LibXray.stopXray() }
        config.delete()
        Log.i("MessOpeningProbe", "stopped")
    }
}
