package com.tormevio.messvpn

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class RouteProbeRace<T> : Closeable {
    private val stopped = AtomicBoolean()
    private val waiting = ConcurrentHashMap.newKeySet<CountDownLatch>()

    /**
     * Probes every candidate at once, each on its own daemon thread with its own cancellation.
     * Returns the first candidate whose probe answers true within timeoutMs, or null on timeout,
     * when all fail, or when the race is closed. A probe that throws counts as false.
     */
    fun first(
        candidates: List<T>,
        timeoutMs: Long,
        probe: (candidate: T, cancellation: ProbeCancellation) -> Boolean,
    ): T? {
        if (candidates.isEmpty() || stopped.get()) return null
        val winner = AtomicInteger(-1)
        val left = AtomicInteger(candidates.size)
        // Opened by the first success, by the last failure, or by close.
        val settled = CountDownLatch(1)
        waiting += settled
        // A close that ran before the latch was registered is seen here.
        if (stopped.get()) settled.countDown()
        val cancellations = candidates.map { ProbeCancellation() }
        val threads = candidates.mapIndexed { index, candidate ->
            Thread({
                val won = runCatching { probe(candidate, cancellations[index]) }.getOrDefault(false)
                // A success after the race ended finds the slot taken and never wins.
                if (won && winner.compareAndSet(-1, index)) settled.countDown()
                if (left.decrementAndGet() == 0) settled.countDown()
            }, "route-probe-race").apply { isDaemon = true }
        }
        threads.forEach(Thread::start)
        return try {
            settled.await(timeoutMs, TimeUnit.MILLISECONDS)
            // The slot is taken first, so no probe can win after the answer is read.
            winner.compareAndSet(-1, candidates.size)
            winner.get().takeIf { it < candidates.size && !stopped.get() }?.let(candidates::get)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            null
        } finally {
            waiting -= settled
            winner.compareAndSet(-1, candidates.size)
            // The losers are cancelled and their threads interrupted; nothing waits for them.
            cancellations.forEachIndexed { index, cancellation ->
                if (index != winner.get()) {
                    cancellation.close()
                    threads[index].interrupt()
                }
            }
        }
    }

    /**
     * A running first() wakes at once and returns null; later calls return null at once.
     */
    override fun close() {
        stopped.set(true)
        waiting.forEach(CountDownLatch::countDown)
    }
}
