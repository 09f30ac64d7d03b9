/*
 * Orders connection attempts over a node list that is split once into ordinary and paid nodes, and
 * reports which ordinary node has recovered. Callers pass each attempt's outcome to record, which
 * stamps failures and counts spaced successes per generation. attempts reads the failure stamps
 * and lastPaid, and recovered reads the success counts. All three methods synchronize on the
 * instance because they share this state.
 */
package com.tormevio.messvpn

class RouteEconomy<T>(nodes: List<T>, isPaid: (T) -> Boolean) {
    private data class Recovery(val generation: Long, val count: Int, val checkedAt: Long)

    companion object {
        private const val RECENT_FAILURE_MILLIS = 30_000L
        private const val RECOVERY_QUORUM = 3
        private const val RECOVERY_SAMPLE_MILLIS = 2_000L
        private const val RECOVERY_WINDOW_MILLIS = 15_000L
        private const val PERSISTENT_RECOVERY_MILLIS = 10_000L
    }

    val ordinary = nodes.filterNot(isPaid)
    val paid = nodes.filter(isPaid)
    private val recovery = LinkedHashMap<T, Recovery>()
    private val failures = LinkedHashMap<T, Long>()
    private var lastPaid: T? = null

    @Synchronized
    fun attempts(preferred: (T) -> Boolean, now: Long, failedActive: T? = null): List<T> {
        // sortedBy is stable, so preferred nodes move to the front and keep their list order. A
        // node that failed at 10_000 is still skipped at 40_000, because 30_000 is not more than
        // the limit, and is allowed again at 40_001.
        val trusted = ordinary
            .sortedBy { if (preferred(it)) 0 else 1 }
            .filter { candidate ->
                if (failedActive == null) true
                else candidate != failedActive && failures[candidate]?.let { now - it > RECENT_FAILURE_MILLIS } ?: true
            }
        // After the active node failed, each other ordinary node is tried once,
        // skipping recently failed ones; otherwise the ordinary list is tried
        // twice.  Paid attempts remain strictly last.
        val fallback = if (failedActive == null) trusted else emptyList()
        return trusted + fallback + paid.sortedWith(compareBy(
            { if (it == lastPaid) 0 else 1 },
            { if (preferred(it)) 0 else 1 }
        ))
    }

    @Synchronized
    fun record(node: T, success: Boolean, generation: Long, now: Long) {
        if (!success) {
            // A failure drops any recovery progress, so the quorum must be rebuilt from zero.
            recovery.remove(node)
            failures[node] = now
            return
        }
        failures.remove(node)
        if (node in paid) {
            lastPaid = node
            return
        }
        // A report under another generation, or more than 15 s after the last counted one, starts
        // the count again at 1. Successes at 0, 1_000, 2_500 and 5_000 give counts of 1, skipped,
        // 2 and 3.
        val previous = recovery[node]?.takeIf { it.generation == generation && now - it.checkedAt <= RECOVERY_WINDOW_MILLIS }
        // Reports closer together than the sample interval count as one observation.
        if (previous != null && now - previous.checkedAt < RECOVERY_SAMPLE_MILLIS) return
        recovery[node] = Recovery(generation, (previous?.count ?: 0) + 1, now)
    }

    @Synchronized
    fun recovered(generation: Long, now: Long): T? {
        return ordinary.firstOrNull {
            val state = recovery[it]
            // Three counted successes with the last at 5_000 keep the node returned until 15_000.
            state != null && state.generation == generation && state.count >= RECOVERY_QUORUM &&
                now - state.checkedAt <= PERSISTENT_RECOVERY_MILLIS
        }
    }
}
