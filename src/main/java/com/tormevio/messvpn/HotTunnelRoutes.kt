/*
 * Builds one proxy configuration that holds the primary route and a standby route for every
 * available server profile, and then moves live traffic between them through a local routing API
 * without rebuilding the tunnel. create assembles the JSON, gives each route its own loopback
 * probe port and returns a Node for each route. probe and quality check a node through that port
 * and stamp readyAt, and ready trusts the stamp for a while unless failed has quarantined the
 * node. Callers read generation, check a node, then pass both to select, which rejects the switch
 * if another switch happened in between. cancelProbe and close abort checks that are still
 * running.
 */
package com.tormevio.messvpn

import android.content.Context
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** Precompiled standby routes with health probes and hot selector switches. */
class HotTunnelRoutes private constructor(
    val config: String,
    val apiPort: Int,
    val nodes: List<Node>,
    initial: MessServer,
) : Closeable {
    /**
     * tag is the node's outbound tag in the config and port is its loopback probe inbound. Nodes
     * with lte set are probed only when the caller passes allowPaid. Times use now() milliseconds,
     * and a readyAt of 0 means not verified.
     */
    class Node(val server: MessServer, val tag: String, val port: Int, val lte: Boolean = false) {
        @Volatile var blockedUntil = 0L
        @Volatile var readyAt = 0L
        @Volatile var verifiedExit: String? = null
        /**
         * create overwrites this with "key|host|port|xhttp". It keys the speed cache and is the
         * value remembered as the paid preference.
         */
        var identity = tag
        var paidPriority = 2
    }

    /**
     * select updates current, activeNode and generation together, and generation rises by one on
     * every successful switch.
     */
    @Volatile var current = initial
        private set
    @Volatile var activeNode = nodes.firstOrNull()
        private set
    @Volatile var generation = 0L
        private set
    val economy = RouteEconomy(nodes) { it.lte }
    /**
     * In-flight requests and speed probes are kept here so that cancelProbe can abort them while
     * they run.
     */
    private val requests = ConcurrentHashMap.newKeySet<HealthRequest>()
    private val samples = ConcurrentHashMap.newKeySet<RouteSpeedProbe>()
    /**
     * Each probe snapshots this counter, and any increment by cancelProbe makes the probe discard
     * its result.
     */
    private val probeCancellation = AtomicLong()
    var preferredPaid: String? = null
    private var rememberPaid: ((String) -> Unit)? = null
    @Volatile private var closed = false
    private var unresolvedSince = 0L

    /**
     * Example: with readyAt 1000, the node is ready until now reaches 31000, provided its
     * quarantine has passed.
     */
    fun ready(node: Node) = !closed && node.readyAt > 0 && now() - node.readyAt < READY_MS && now() >= node.blockedUntil
    fun markHealthy() { unresolvedSince = 0 }
    /**
     * The first call after a reset starts a 20 s window. markHealthy or a successful select clears
     * it, so the next call restarts it.
     */
    fun waiting(): Boolean {
        val current = now()
        if (unresolvedSince == 0L) unresolvedSince = current
        return current - unresolvedSince < WAIT_MS
    }

    internal fun probe(
        node: Node,
        allowPaid: Boolean = false,
        timeoutMs: Long = PROBE_MS,
        endpointOffset: Int = 0,
        singleEndpoint: Boolean = false,
        scope: ProbeCancellation? = null,
    ): Boolean {
        // Paid nodes without allowPaid, and quarantined nodes, fail at once without changing
        // readyAt.
        if (closed || (node.lte && !allowPaid) || now() < node.blockedUntil) return false
        val cancellation = probeCancellation.get()
        if (node.lte) ConnectionLog.record("lte_probe_on_demand", "server=${node.server.key}")
        val deadline = now() + timeoutMs
        val endpoints = listOf("https://1.1.1.1/cdn-cgi/trace", "https://api.ipify.org/")
        // There are one or two attempts, each on the next endpoint. With endpointOffset 1 the
        // second endpoint is tried first, then the index wraps to 0.
        repeat(if (singleEndpoint) 1 else 2) { attempt ->
            if (closed || Thread.currentThread().isInterrupted || scope?.cancelled == true || probeCancellation.get() != cancellation) return false
            val remainingMs = deadline - now()
            // Running out of budget also withdraws any earlier readiness.
            if (remainingMs <= 0L) {
                node.readyAt = 0L
                return false
            }
            val endpoint = endpoints[(endpointOffset + attempt) % endpoints.size]
            // Each attempt is capped at 4 s. With the default 8 s budget, the second attempt gets
            // whatever the first one left.
            val request = HealthRequest(remainingMs.coerceAtMost(ENDPOINT_PROBE_MS), 2_000, 3_000)
            requests.add(request)
            val verified = try {
                when {
                    scope != null && !scope.register(request) -> false
                    closed || probeCancellation.get() != cancellation -> false
                    else -> {
                        val exitAddress = request.exitAddress(endpoint, node.port)
                        // A result that arrives after cancellation is dropped as null, so the loop
                        // may go on to the next endpoint.
                        if (exitAddress == null || closed || scope?.cancelled == true || Thread.currentThread().isInterrupted || probeCancellation.get() != cancellation) {
                            null
                        } else {
                            node.verifiedExit = exitAddress
                            // The standby_ready event is logged only on the change from not ready
                            // to ready.
                            val first = node.readyAt == 0L
                            node.readyAt = now()
                            if (first) ConnectionLog.record("standby_ready", "server=${node.server.key}")
                            true
                        }
                    }
                }
            } catch (exception: Exception) {
                // Failures caused by cancellation are not logged.
                if (node.lte && scope?.cancelled != true && probeCancellation.get() == cancellation) {
                    ConnectionLog.record(
                        "lte_probe_failed",
                        "route=${node.tag}; endpoint=${(endpointOffset + attempt) % endpoints.size}",
                        exception,
                    )
                }
                null
            } finally {
                // On every path the request leaves both tracking sets and is closed.
                requests.remove(request)
                scope?.release(request)
                request.close()
            }
            if (verified != null) {
                return verified
            }
        }
        // Every attempt failed, so the node is marked not ready.
        node.readyAt = 0L
        return false
    }

    /**
     * When the active node is paid, the only candidate is the one economy.recovered offers, if it
     * is ready. Otherwise it is the first ready ordinary node other than the active one.
     */
    fun standby() = if (activeNode?.lte == true) economy.recovered(generation, now())?.takeIf(::ready) else economy.ordinary.firstOrNull { it != activeNode && ready(it) }
    /**
     * One server key can have several profile nodes, so a ready one is preferred and the first
     * match is the fallback.
     */
    fun node(key: String) = economy.ordinary.firstOrNull { it.server.key == key && ready(it) } ?: economy.ordinary.firstOrNull { it.server.key == key }
    /**
     * The key matches the one quality writes under.
     */
    fun qualityScore(node: Node, networkKey: String) = RouteSpeedProbe.cached("$networkKey|${node.identity}")

    /**
     * Returns -1 when the measurement is cancelled, closed or throws. A completed measurement also
     * counts as a health check and restamps readyAt.
     */
    internal fun quality(
        node: Node,
        scope: ProbeCancellation,
        networkKey: String,
        refresh: Boolean = false,
    ): Long {
        if (closed || scope.cancelled) return -1L
        val probe = RouteSpeedProbe()
        samples.add(probe)
        return try {
            if (!scope.register(probe) || closed) return -1L
            val cacheKey = "$networkKey|${node.identity}"
            // The cached score is cleared first, so qualityScore never shows the old value after a
            // fresh measurement.
            RouteSpeedProbe.invalidate(cacheKey)
            probe.measure(cacheKey, node.port, 3_000L).also {
                // Returning here discards the score, and the finally block still closes the probe.
                if (closed || scope.cancelled) return -1L
                node.readyAt = now()
            }
        } catch (_: Exception) {
            -1L
        } finally {
            samples.remove(probe)
            scope.release(probe)
            probe.close()
        }
    }

    /**
     * Synchronized so that switches run one at a time, and the generation check rejects a choice
     * based on a state that another switch has already changed.
     */
    @Synchronized
    fun select(node: Node, expectedGeneration: Long): Boolean {
        if (closed || generation != expectedGeneration || !ready(node)) return false
        val started = System.nanoTime()
        // The routing API points the balancer at the node's tag. If close ran during that call,
        // local state is left unchanged.
        LocalXrayControl.select(apiPort, BALANCER, node.tag)
        if (closed) return false
        current = node.server
        activeNode = node
        generation++
        unresolvedSince = 0L
        // Switching to a paid node stores its identity in memory and, through rememberPaid, in
        // preferences.
        if (node.lte) {
            preferredPaid = node.identity
            rememberPaid?.invoke(node.identity)
        }
        ConnectionLog.record("hot_switch", "server=${node.server.key}; milliseconds=${(System.nanoTime() - started) / 1_000_000}; tun_preserved=true")
        return true
    }

    /**
     * Resolved through node(key), so a ready node of that server is the one that gets the 10 s
     * quarantine.
     */
    fun failed(key: String) { node(key)?.let { it.readyAt = 0; it.blockedUntil = now() + QUARANTINE_MS } }
    fun failed(node: Node?) { node?.run { readyAt = 0; blockedUntil = now() + QUARANTINE_MS } }
    /**
     * Bumping the counter first makes probes that are still running ignore any late success.
     */
    fun cancelProbe() {
        probeCancellation.incrementAndGet()
        requests.forEach(HealthRequest::cancel)
        samples.forEach(RouteSpeedProbe::close)
    }
    override fun close() { closed = true; cancelProbe() }
    /**
     * Based on nanoTime, so it is monotonic and unaffected by wall-clock changes.
     */
    private fun now() = System.nanoTime() / 1_000_000

    companion object {
        const val BALANCER = "mess-live-exit"
        /**
         * Takes an ephemeral loopback port from a throwaway socket and keeps it only if this set
         * lacks it. After 20 collisions the sequence is empty and error() throws.
         */
        private fun port(used: MutableSet<Int>) = sequence {
            repeat(20) {
                val candidate = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
                if (used.add(candidate)) { yield(candidate); return@sequence }
            }
        }.iterator().let { iterator -> if (iterator.hasNext()) iterator.next() else error("No local route port") }

        fun create(context: Context, primary: MessServer, endpoint: String, mainPort: Int): HotTunnelRoutes? {
            val ports = mutableSetOf(mainPort)
            val apiPort = port(ports)
            val planned = mutableListOf<Node>()
            // The primary profile's config on mainPort is the base, and its inbounds are kept and
            // extended.
            val root = JSONObject(H1ServerProfile.load(context, primary).config(endpoint, mainPort))
            val inbounds = root.getJSONArray("inbounds")
            val outbounds = JSONArray()
            val rules = JSONArray()
            val preferences = context.getSharedPreferences("server_addresses", Context.MODE_PRIVATE)
            val restricted = ServerSelection.available(context)
            (listOf(primary) + restricted.filter { it.key != primary.key }).forEach { server ->
                val profiles = H1ServerProfile.load(context, server).let { listOf(it) + it.alternatives() }
                profiles.forEachIndexed { index, profile ->
                    val address = if (server == primary && index == 0) endpoint else preferences.getString("${profile.host}.address", null) ?: profile.host
                    val nodeId = "${server.key}-$index"
                    // The tag "proxy" matches the balancer's initial selector, so traffic starts
                    // on the primary.
                    val tag = if (server == primary && index == 0) "proxy" else "standby-$nodeId"
                    val node = Node(server, tag, port(ports), profile.xhttp != null || profile.lteReserve).also(planned::add)
                    node.identity = "${server.key}|${profile.host}|${profile.port}|${profile.xhttp != null}"
                    // A profile without xhttp gets 2, an xhttp profile with a numeric host gets 0,
                    // and any other xhttp profile gets 1.
                    node.paidPriority = when {
                        profile.xhttp == null -> 2
                        profile.host.matches(Regex("[0-9.]+")) -> 0
                        else -> 1
                    }
                    // Each profile's own config is built on the node's port. Its first inbound
                    // becomes the probe inbound, with UDP turned off.
                    val single = JSONObject(profile.config(address, node.port))
                    val inbound = single.getJSONArray("inbounds").getJSONObject(0).put("tag", "probe-$nodeId")
                    inbound.getJSONObject("settings").put("udp", false)
                    inbounds.put(inbound)
                    val remote = single.getJSONArray("outbounds").getJSONObject(0).put("tag", node.tag)
                    // Profiles with neither transport nor xhttp dial through their second
                    // outbound, retagged per node.
                    if (profile.transport == null && profile.xhttp == null) {
                        remote.getJSONObject("streamSettings").getJSONObject("sockopt").put("dialerProxy", "fragment-$nodeId")
                        outbounds.put(single.getJSONArray("outbounds").getJSONObject(1).put("tag", "fragment-$nodeId"))
                    }
                    outbounds.put(remote)
                    // Probe traffic goes straight to its node's outbound and bypasses the
                    // balancer, so a standby can be checked while the primary carries traffic.
                    rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("probe-$nodeId")).put("outboundTag", node.tag))
                }
            }
            // With fewer than two routes there is no standby, so the result is null.
            if (planned.size < 2) return null
            root.put("api", JSONObject().put("tag", "mess-local-api").put("services", JSONArray().put("RoutingService")))
            // The routing API is reached through a dokodemo-door inbound on apiPort, and the next
            // rule routes it to the API tag.
            inbounds.put(JSONObject().put("tag", "mess-api").put("listen", "127.0.0.1").put("port", apiPort).put("protocol", "dokodemo-door").put("settings", JSONObject().put("address", "127.0.0.1")))
            rules.put(JSONObject().put("type", "field").put("inboundTag", JSONArray().put("mess-api")).put("outboundTag", "mess-local-api"))
            // The catch-all balancer rule is added after the probe and API rules, so those match
            // first.
            rules.put(JSONObject().put("type", "field").put("network", "tcp,udp").put("balancerTag", BALANCER))
            // The outbounds are replaced by the collected list, which holds every profile's
            // outbound, including the primary's.
            root.put("outbounds", outbounds).put("routing", JSONObject().put("rules", rules).put("balancers", JSONArray().put(JSONObject().put("tag", BALANCER).put("selector", JSONArray().put("proxy")).put("strategy", JSONObject().put("type", "random")))))
            val preference = context.getSharedPreferences("vpn_route_preference", Context.MODE_PRIVATE)
            return HotTunnelRoutes(root.toString(), apiPort, planned, primary).apply {
                preferredPaid = preference.getString("paid", null)
                // The preference is written asynchronously through apply.
                rememberPaid = { key -> preference.edit().putString("paid", key).apply() }
            }
        }
        private const val READY_MS = 30_000L
        private const val WAIT_MS = 20_000L
        private const val QUARANTINE_MS = 10_000L
        private const val PROBE_MS = 8_000L
        private const val ENDPOINT_PROBE_MS = 4_000L
    }
}
