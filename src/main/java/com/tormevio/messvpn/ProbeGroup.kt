/*
 * Starts one async probe per node in the caller's scope and suspends in awaitAll until every probe
 * finishes, rethrowing the first failure.
 */
package com.tormevio.messvpn

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible

// Probes every node of the group in parallel; results are recorded only if the route generation is unchanged.
internal suspend fun CoroutineScope.probeGroup(
    group: List<HotTunnelRoutes.Node>,
    routes: HotTunnelRoutes,
    generation: Long,
    recovering: Boolean,
    round: Ref.IntRef,
) = group.map { node ->
    async {
        currentCoroutineContext().ensureActive()
        // Each probe gets its own ProbeCancellation, closed in finally whether the probe returns,
        // throws or is interrupted.
        val cancellation = ProbeCancellation()
        val ok = try {
            // runInterruptible lets coroutine cancellation interrupt the thread blocked in the
            // probe.
            runInterruptible {
                // Recovery uses a shorter timeout and a single endpoint; round parity alternates
                // endpointOffset, so round 3 gives offset 1.
                val timeout = if (recovering) 1_500L else 4_000L
                routes.probe(
                    node,
                    timeoutMs = timeout,
                    endpointOffset = round.element % 2,
                    singleEndpoint = recovering,
                    scope = cancellation,
                )
            }
        } finally {
            cancellation.close()
        }
        // A second check after the blocking call keeps a cancelled group from recording results.
        currentCoroutineContext().ensureActive()
        // The timestamp is in milliseconds from the monotonic nanoTime clock.
        if (routes.generation == generation) routes.economy.record(node, ok, generation, System.nanoTime() / 1_000_000)
    }
}.awaitAll()
