/*
 * Waits for the previous worker, then reruns runConnectionLoop while active and wanted; every exit
 * tears down the native tunnel and wake lock.
 */
package com.tormevio.messvpn

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun XrayVpnService.runTunnel(previousWorker: Job?) {
    previousWorker?.join()
    var failures = 0
    try {
        while (currentCoroutineContext().isActive && connectionWanted) {
            try {
                runConnectionLoop()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the worker instead of counting as a
                // connection failure.
                throw error
            } catch (error: Exception) {
                stopNativeTunnel()
                releaseWakeLock()
                ConnectionLog.record("connection_worker_error", error = error)
                publishState(XrayTunnelState.STARTING)
                // Exponential backoff capped at 15 s.
                val delayMs = minOf(15_000L, 1_000L shl minOf(failures++, 4))
                // The shift stops at 4, so delays run 1, 2, 4, 8, then 15 s (16 s clamped).
                awaitNetworkEvent(delayMs)
            }
        }
    } finally {
        stopNativeTunnel()
        releaseWakeLock()
    }
}
