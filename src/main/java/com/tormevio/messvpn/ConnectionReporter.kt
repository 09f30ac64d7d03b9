package com.tormevio.messvpn

import android.content.Context
import android.net.Network
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue

/**
 * Reports telemetry sessions (start, heartbeat, stop) for the healthy node,
 * device token and underlying network on a background thread.
 */
object ConnectionReporter {
    /** Repeated signals for the same node and network within this interval are ignored. */
    private const val HeartbeatMs = 30_000L

    private data class Session(val id: String, val node: String, val token: String, val network: Network)

    /**
     * Capacity 1 merges wake-ups: offer is dropped while one is pending, and the worker always
     * reads the latest wanted.
     */
    private val updates = ArrayBlockingQueue<Boolean>(1)
    @Volatile private var wanted: Session? = null
    /**
     * Read and written only under the object lock.
     */
    private var lastSignal = 0L
    private var worker: Thread? = null

    /** Called when `node` has been found healthy over `network`. */
    @Synchronized
    fun healthy(context: Context, node: String, network: Network) {
        val now = SystemClock.elapsedRealtime()
        val current = wanted
        if (current?.node == node && current.network == network && now - lastSignal < HeartbeatMs) return
        // The token is reused for the same node and network, otherwise it is reloaded; a blank
        // token starts no session.
        val token = current?.takeIf { it.node == node && it.network == network }?.token
            ?: SubscriptionAccess.load(context).optString("deviceToken")
        if (token.isBlank()) return
        if (current?.node != node || current.token != token || current.network != network) {
            wanted = Session(UUID.randomUUID().toString().replace("-", ""), node, token, network)
        }
        DiagnosticEvents.healthy(RemoteDiagnostics.directory(context), node)
        lastSignal = now
        if (worker == null) {
            worker = Thread(::reportLoop, "connection-accounting").apply {
                isDaemon = true
                start()
            }
        }
        updates.offer(true)
    }

    @Synchronized
    fun stop() {
        wanted = null
        lastSignal = 0L
        // The worker is woken only if it exists, so it can send the stop.
        if (worker != null) updates.offer(true)
    }

    private fun reportLoop() {
        var active: Session? = null
        var heartbeat = false
        while (true) {
            try {
                updates.take()
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return
            }
            val next = wanted
            // Identity check: any new Session, including a new id for the same node, stops the
            // previous one first.
            if (active != null && active !== next) {
                // Stopping is best effort; failures are ignored.
                runCatching { SubscriptionAccess.session("stop", active.id, active.node, active.token, active.network) }
                active = null
                heartbeat = false
            }
            val target = wanted ?: continue
            val session = active ?: target
            try {
                SubscriptionAccess.session(
                    if (heartbeat) "heartbeat" else "start",
                    session.id, session.node, session.token, session.network
                )
                heartbeat = true
            } catch (error: SubscriptionAccess.AccessException) {
                if (error.code == "SESSION_NOT_FOUND" || error.code == "SESSION_ENDED") {
                    // The backend no longer knows this session: replace it with a new
                    // id, which is started on the next update.
                    synchronized(this) {
                        // Replaced only if wanted still holds this session, so a newer session or
                        // a stop is not overwritten.
                        if (wanted === session) wanted = Session(UUID.randomUUID().toString().replace("-", ""), session.node, session.token, session.network)
                    }
                }
            } catch (_: Exception) {
                // Other failures are ignored until the next update.
            }
            // When wanted was replaced above, the next update sees active !== wanted, stops the
            // old id and starts the new one.
            active = session
        }
    }
}
