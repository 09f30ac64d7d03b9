/*
 * Runs one-off checks through a local SOCKS port with HealthRequest and parses the exit address
 * from the reply. The running request sits in activeRequest so that cancel, called from another
 * thread, can abort it.
 */
package com.tormevio.messvpn

import java.io.IOException
import java.net.URISyntaxException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

object TunnelHealth {
    private val activeRequest = AtomicReference<HealthRequest?>()

    fun exitAddress(lines: List<String>): String? {
        val value = lines.firstOrNull { it.trim().startsWith("ip=") }?.trim()?.removePrefix("ip=") ?: return null
        val parts = value.split('.')
        if (parts.size != 4) return null
        val valid = parts.all { segment ->
            segment.isNotEmpty() && segment.all(Char::isDigit) && (segment.toIntOrNull() ?: -1) in 0..255
        }
        return value.takeIf { valid }
    }

    fun cancel() {
        // getAndSet detaches the request, so a second cancel finds nothing to stop.
        activeRequest.getAndSet(null)?.cancel()
    }

    @Throws(IOException::class, InterruptedException::class, URISyntaxException::class, ExecutionException::class, TimeoutException::class)
    fun socksLatency(port: Int, endpoint: String): Long {
        val request = HealthRequest(7_000)
        activeRequest.set(request)
        return try {
            // A null exit address throws IllegalStateException; the transfer time is read only
            // after the request has gone through.
            checkNotNull(request.exitAddress(endpoint, port)) { "Check failed." }
            checkNotNull(request.transferMillis)
        } finally {
            // The slot is cleared only if no newer check has replaced this one.
            activeRequest.compareAndSet(request, null)
            request.close()
        }
    }

    @Throws(IOException::class, InterruptedException::class, URISyntaxException::class, ExecutionException::class, TimeoutException::class)
    fun socksExit(port: Int, endpoint: String = "https://1.1.1.1/cdn-cgi/trace"): String? {
        val request = HealthRequest(7_000)
        activeRequest.set(request)
        return try {
            request.exitAddress(endpoint, port)
        } finally {
            activeRequest.compareAndSet(request, null)
            request.close()
        }
    }
}
