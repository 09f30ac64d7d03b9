/*
 * Measures connect latency to each configured server over a physical, non-VPN network and
 * broadcasts the results, each tagged with the caller's request string. onStartCommand cancels any
 * run in progress and waits for it to end before it calls checkServers, so two runs never overlap.
 * checkServers first fetches the public status to learn probe endpoints, then probes servers two
 * at a time and keeps the median of three connects. If some probes fail or the status fetch fails,
 * it retries through OpeningRouteProbe when a subscription is active. Any result measured after
 * the network key changes is dropped.
 */
package com.tormevio.messvpn

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ServerProbeService : Service() {

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, and Dispatchers.IO carries the
     * blocking socket probes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * Written on an IO thread but closed from onStartCommand and onDestroy on the main thread.
     * Closing it lets a newer request or a destroy interrupt a fallback probe that is still
     * running.
     */
    @Volatile private var fallback: OpeningRouteProbe? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = intent?.getStringExtra("request") ?: return START_NOT_STICKY
        val previous = job
        previous?.cancel()
        fallback?.close()
        job = scope.launch {
            // The previous job was just cancelled, so this waits for its finally block and keeps
            // its broadcasts out of the new run.
            previous?.join()
            try {
                checkServers(request)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // Any other failure, such as having no physical network, reports -1 for every
                // configured server.
                for (server in ServerSelection.servers(this@ServerProbeService)) {
                    publish(request, server.key, -1)
                }
            } finally {
                // A run superseded by a newer request or stopped by onDestroy is no longer active.
                // It then neither announces completion nor stops the service under the newer
                // start.
                if (isActive) {
                    sendBroadcast(
                        Intent(ACTION_FINISHED).setPackage(packageName).putExtra("request", request)
                    )
                    stopSelf(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        job?.cancel()
        fallback?.close()
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun checkServers(request: String) {
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val networks = connectivity.allNetworks
            .filter { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
        // Wi-Fi is preferred. Otherwise the first non-VPN internet network is used. With none,
        // error throws and every server is reported as -1.
        val network = networks
            .firstOrNull { candidate ->
                connectivity.getNetworkCapabilities(candidate)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } ?: networks.firstOrNull() ?: error("No physical network")
        // Compared again before each result is stored or sent, so measurements from a network that
        // has since changed are thrown away.
        val originalNetworkKey = PublicServerStatus.networkKey(this)
        // Cached nodes serve as the base, and fetched entries replace them by id.
        val nodes = PublicServerStatus.snapshot(this).nodes.toMutableMap()
        val servers = ServerSelection.servers(this)
        var publicAvailable = false

        try {
            val timing = SystemClock.elapsedRealtime()
            val status = PublicServerStatus.fetch()
            // Set only after the fetch returns. It gates early publishing and decides which
            // servers the fallback probes.
            publicAvailable = true
            sendBroadcast(
                Intent(ACTION_STATUS)
                    .setPackage(packageName)
                    .putExtra("request", request)
                    .putExtra("response", status.toString())
                    .putExtra("started", timing)
            )
            val values = status.optJSONArray("nodes")
            for (index in 0 until (values?.length() ?: 0)) {
                val value = values?.optJSONObject(index) ?: continue
                val host = value.optString("probeHost")
                val port = value.optInt("probePort")
                // Only hosts of 1 to 253 letters, digits, dots or hyphens with ports 1 to 65535
                // are accepted. Any other entry leaves the cached node in place.
                if (host.matches(Regex("[A-Za-z0-9.-]{1,253}")) && port in 1..65535) {
                    nodes[value.optString("id")] = PublicServerStatus.Node(null, host, port, null)
                }
            }
        } catch (_: Exception) {
            // Without the public status, probing continues with the cached nodes.
        }

        val results = ConcurrentHashMap<String, Long>()
        // With five servers the groups are 2, 2 and 1. Each coroutineScope waits for its group to
        // finish before the next group starts.
        for (group in servers.chunked(2)) coroutineScope {
            group.map { server ->
                async {
                    currentCoroutineContext().ensureActive()
                    val median = try {
                        val node = nodes[server.key]
                        // The stored profile is loaded only when the node has no host. A load
                        // failure becomes null, and the requireNotNull below then throws, which
                        // yields -1.
                        val authedProfile = if (node?.host.isNullOrEmpty()) {
                            runCatching { H1ServerProfile.load(this@ServerProbeService, server) }.getOrNull()
                        } else {
                            null
                        }
                        // A node with a host but an out-of-range port has no profile to fall back
                        // on, so its port lookup throws and the server gets -1.
                        val host = node?.host?.ifEmpty { null } ?: requireNotNull(authedProfile).host
                        val port = node?.port?.takeIf { it in 1..65535 } ?: requireNotNull(authedProfile).port
                        val samples = LongArray(3)
                        HealthRequest(5000L, 1500, network = network).use { health ->
                            for (index in samples.indices) {
                                currentCoroutineContext().ensureActive()
                                // The cache is checked again for each sample.
                                val connectHost = EndpointCache.cached(this@ServerProbeService, host) ?: host
                                samples[index] = health.connectMillis(connectHost, port)
                            }
                        }
                        // Samples of 40, 12 and 300 sort to 12, 40 and 300, and the middle value,
                        // 40, is kept. A single failed sample fails the whole server.
                        samples.sort()
                        samples[1]
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                        -1L
                    }
                    currentCoroutineContext().ensureActive()
                    // After a network change the server gets no entry in results at all.
                    if (originalNetworkKey != PublicServerStatus.networkKey(this@ServerProbeService)) return@async
                    results[server.key] = median
                    // Failures are not sent here, since the fallback may still replace them.
                    if (median >= 0 && publicAvailable) {
                        PublicServerStatus.ping(this@ServerProbeService, server.key, median)
                        publish(request, server.key, median)
                    }
                }
            }.awaitAll()
        }
        // Only servers with a recorded negative value count. Servers skipped after a network
        // change have no entry and are left out.
        val controlFailures = servers.filter { results[it.key].let { value -> value != null && value < 0 } }

        if ((controlFailures.isNotEmpty() || !publicAvailable) &&
            SubscriptionAccess.active(this) && originalNetworkKey == PublicServerStatus.networkKey(this)
        ) {
            val probe = OpeningRouteProbe(this, network)
            // Exposed so onStartCommand and onDestroy can close the probe from outside this
            // coroutine.
            fallback = probe
            try {
                probe.start()
                currentCoroutineContext().ensureActive()
                // Without the public status, every server goes through the fallback. Its value,
                // including -1, replaces the direct measurement.
                val targets = if (publicAvailable) controlFailures else servers
                val paths = ConcurrentHashMap<String, OpeningRouteProbe.Result>()
                coroutineScope {
                    targets.map { server ->
                        async {
                            val result = probe.measure(server.key)
                            results[server.key] = result?.millis ?: -1L
                            if (result != null) {
                                currentCoroutineContext().ensureActive()
                                paths[server.key] = result
                                results[server.key] = result.millis
                                if (originalNetworkKey == PublicServerStatus.networkKey(this@ServerProbeService)) {
                                    PublicServerStatus.ping(this@ServerProbeService, server.key, result.millis)
                                    publish(request, server.key, result.millis)
                                }
                            }
                        }
                    }.awaitAll()
                }
                // Asks each working route in turn for a status snapshot and stops after the first
                // one that succeeds or after a network change.
                if (!publicAvailable) {
                    for (path in paths.values) {
                        try {
                            val timing = SystemClock.elapsedRealtime()
                            val status = probe.status(path.port)
                            if (originalNetworkKey != PublicServerStatus.networkKey(this)) break
                            sendBroadcast(
                                Intent(ACTION_STATUS)
                                    .setPackage(packageName)
                                    .putExtra("request", request)
                                    .putExtra("response", status.toString())
                                    .putExtra("started", timing)
                            )
                            break
                        } catch (error: Exception) {
                            // Try the next working route when one cannot provide a status snapshot.
                            Log.i(
                                "MessOpeningProbe",
                                "metadata unavailable code=${DiagnosticEvents.errorCode(error)} " +
                                    "type=${error.javaClass.simpleName}"
                            )
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                Log.w(
                    "MessOpeningProbe",
                    "failed code=${DiagnosticEvents.errorCode(error)} type=${error.javaClass.simpleName}"
                )
            } finally {
                // The probe is closed and the field cleared on every exit, including cancellation.
                probe.close()
                fallback = null
            }
        }

        currentCoroutineContext().ensureActive()
        // A final pass sends every server's value, -1 where nothing was measured, so receivers get
        // a complete set. Servers already published are sent again.
        if (originalNetworkKey == PublicServerStatus.networkKey(this)) for (server in servers) {
            val median = results[server.key] ?: -1L
            PublicServerStatus.ping(this, server.key, median)
            publish(request, server.key, median)
        }
    }

    /**
     * Limited to this package, so only the app's own receivers get results.
     */
    private fun publish(request: String, server: String, millis: Long) {
        sendBroadcast(
            Intent(ACTION_RESULT)
                .setPackage(packageName)
                .putExtra("request", request)
                .putExtra("server", server)
                .putExtra("millis", millis)
        )
    }

    companion object {
        const val ACTION_RESULT = "com.tormevio.messvpn.OPENING_CHECK_RESULT"
        const val ACTION_FINISHED = "com.tormevio.messvpn.OPENING_CHECK_FINISHED"
        const val ACTION_STATUS = "com.tormevio.messvpn.PUBLIC_SERVER_STATUS"
    }
}
