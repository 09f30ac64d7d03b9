/*
 * Tracks closeable resources for one probe attempt and closes each registered one once when
 * cancelled; later registrations are closed at once and rejected.
 */
package com.tormevio.messvpn

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal class ProbeCancellation : Closeable {
    private val stopped = AtomicBoolean()
    private val resources = ConcurrentHashMap.newKeySet<Closeable>()

    fun register(resource: Closeable): Boolean {
        resources += resource
        if (!cancelled) return true
        // Whichever side removes the resource from the set closes it, so a register racing close()
        // still closes it exactly once.
        if (resources.remove(resource)) resource.close()
        return false
    }

    fun release(resource: Closeable) {
        resources -= resource
    }

    val cancelled: Boolean
        get() = stopped.get()

    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        resources.forEach { resource ->
            if (resources.remove(resource)) runCatching { resource.close() }
        }
    }
}
