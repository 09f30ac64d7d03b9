/*
 * Checks that traffic leaves through the VPN by reading an exit IPv4 from each endpoint, and
 * accepts a new exit only when a second request made with the SOCKS port reports the same address.
 * The sequential path tries the endpoints in order and falls back to the second one. The live path
 * runs both endpoints at once on a small pool under one shared deadline. A generation counter lets
 * cancel() invalidate every check in flight, since each check captures it at the start and returns
 * false once it changes. The verified port and exit pair is written under the object's lock, so
 * later checks can skip the second request.
 */
package com.tormevio.messvpn

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Future
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object ServerHealth {
    private val endpoints = arrayOf(
        "https://1.1.1.1/cdn-cgi/trace",
        "https://api.ipify.org/",
    )
    private val activeRequest = AtomicReference<HealthRequest?>()
    /**
     * Generation counter that cancel() increments; a check whose captured value no longer matches
     * treats its result as stale.
     */
    private val cancellation = AtomicLong()
    private val liveRequests = ConcurrentHashMap.newKeySet<HealthRequest>()
    /**
     * Two threads with a SynchronousQueue and AbortPolicy, so a submit made while both threads are
     * busy throws, and liveCheck turns that into false.
     */
    private val livePool = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, SynchronousQueue(), ThreadFactory { runnable ->
        Thread(runnable, "vpn-live-check").apply { isDaemon = true }
    }, ThreadPoolExecutor.AbortPolicy())

    @Volatile
    private var verifiedExit: String? = null

    @Volatile
    private var verifiedPort = -1

    /**
     * Remembers whether the last success came from a fallback endpoint, so only changes between
     * primary and fallback get logged.
     */
    private var usingBackup = false

    fun cancel() {
        cancellation.incrementAndGet()
        // getAndSet(null) hands the sequential request to exactly one canceller.
        activeRequest.getAndSet(null)?.cancel()
        liveRequests.forEach(HealthRequest::cancel)
        TunnelHealth.cancel()
    }

    @Synchronized
    fun routeVerified(port: Int, exit: String?) {
        // Cancelling first stops checks in flight, and the shared lock makes any pending write
        // from them see the new generation and back off.
        cancel()
        // A null exit stores port -1, which no real SOCKS port matches, so the next check must
        // authenticate again.
        verifiedPort = if (exit == null) -1 else port
        verifiedExit = exit
    }

    fun check(socksPort: Int, live: Boolean = false, lte: Boolean = false): Boolean {
        if (live) return liveCheck(socksPort, lte)
        val checkGeneration = cancellation.get()
        var primaryFailure: Exception? = null
        for ((index, endpoint) in endpoints.withIndex()) {
            // Stops between endpoints once the check is cancelled or its thread is interrupted.
            if (checkGeneration != cancellation.get() || Thread.currentThread().isInterrupted) return false
            val request = if (lte) {
                HealthRequest(12_000, 4_000, 7_000, VpnNetwork.current())
            } else {
                HealthRequest(if (live) 5_000 else 7_000, if (live) 2_000 else 3_000, if (live) 3_000 else 4_000, VpnNetwork.current())
            }
            activeRequest.set(request)
            try {
                if (checkGeneration != cancellation.get()) return false
                val exit = request.exitAddress(endpoint) ?: error("Health response has no valid IPv4")
                if (checkGeneration != cancellation.get()) return false
                // Skips the second request when the cached pair already matches this port and
                // exit.
                if (verifiedPort != socksPort || exit != verifiedExit) {
                    val authenticated = request.exitAddress(endpoint, socksPort) ?: error("Authenticated tunnel check failed")
                    if (exit != authenticated) error("VPN route does not match authenticated tunnel")
                    // Rechecks the generation under the same lock as routeVerified, so a stale
                    // check cannot overwrite a newer pair.
                    synchronized(ServerHealth) {
                        if (checkGeneration != cancellation.get()) return false
                        verifiedPort = socksPort
                        verifiedExit = authenticated
                    }
                }
                if (checkGeneration != cancellation.get()) return false
                // Example: the primary fails, the fallback at index 1 succeeds and usingBackup is
                // false, so this logs with the primary's error and sets the flag; a later index 0
                // success logs the restore.
                if (index > 0 && !usingBackup) ConnectionLog.record("health_backup_ok", error = primaryFailure)
                if (index == 0 && usingBackup) ConnectionLog.record("health_primary_restored")
                usingBackup = index > 0
                return true
            } catch (failure: Exception) {
                if (checkGeneration != cancellation.get()) return false
                // A primary failure is kept for later logging; a fallback failure means both
                // endpoints failed.
                if (index == 0) {
                    primaryFailure = failure
                } else {
                    ConnectionLog.record(
                        "health_both_failed",
                        "primary=${primaryFailure?.javaClass?.simpleName}",
                        failure,
                    )
                }
            } finally {
                // compareAndSet leaves a newer request set by another caller untouched.
                activeRequest.compareAndSet(request, null)
                request.close()
            }
        }
        return false
    }

    private fun liveCheck(port: Int, lte: Boolean): Boolean {
        val checkGeneration = cancellation.get()
        val completion = ExecutorCompletionService<Boolean>(livePool)
        val tasks = ArrayList<Future<Boolean>>(endpoints.size)
        val taskRequests = ConcurrentHashMap.newKeySet<HealthRequest>()
        fun probe(request: HealthRequest, endpoint: String): Boolean {
            if (checkGeneration != cancellation.get()) return false
            val exit = request.exitAddress(endpoint) ?: return false
            // The cache counts only when it was recorded for this same port.
            if ((if (verifiedPort == port) verifiedExit else null) == exit) {
                return checkGeneration == cancellation.get()
            }
            val authenticated = request.exitAddress(endpoint, port)
            return synchronized(ServerHealth) {
                if (checkGeneration != cancellation.get() || authenticated != exit) {
                    false
                } else {
                    verifiedPort = port
                    verifiedExit = authenticated
                true
                }
            }
        }
        fun cancelTasks() {
            tasks.forEach { it.cancel(true) }
            taskRequests.forEach(HealthRequest::cancel)
        }
        return try {
            for (endpoint in endpoints) {
                tasks += completion.submit(Callable {
                    val request = if (lte) {
                        HealthRequest(8_000, 3_000, 5_000, VpnNetwork.current())
                    } else {
                        HealthRequest(2_500, 1_500, 2_000, VpnNetwork.current())
                    }
                    // Registering in both sets lets either cancelTasks or a global cancel() abort
                    // this request.
                    taskRequests += request
                    liveRequests += request
                    try {
                        probe(request, endpoint)
                    } catch (_: Exception) {
                        false
                    } finally {
                        liveRequests -= request
                        taskRequests -= request
                        request.close()
                    }
                })
            }
            // One budget for all waits: in the non-LTE case, 2.8 s after submission every poll has
            // timed out.
            val totalNanos = if (lte) 8_300_000_000L else 2_800_000_000L
            val deadline = System.nanoTime() + totalNanos
            repeat(tasks.size) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return false
                // A null poll means the deadline passed; a task that was cancelled or threw
                // reaches the outer catch as false.
                val result = completion.poll(remaining, TimeUnit.NANOSECONDS)?.get() ?: return false
                // The first true result with an unchanged generation wins, and a false result
                // waits for the other task.
                if (result && checkGeneration == cancellation.get()) {
                    return true
                }
            }
            false
        } catch (_: Exception) {
            false
        } finally {
            // Runs on every exit path, so losing or timed-out probes never outlive the call.
            cancelTasks()
        }
    }
}
