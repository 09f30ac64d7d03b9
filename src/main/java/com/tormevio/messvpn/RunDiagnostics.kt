/*
 * Fetches two fixed URLs one after another, reading each body only to count its bytes. For each
 * URL it logs the HTTP code, byte count and elapsed milliseconds, or logs the failure.
 */
package com.tormevio.messvpn

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

private suspend fun runDiagnostics() {
    listOf(
        "https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg",
        "https://speed.cloudflare.com/__down?bytes=1000000"
    ).forEach { address ->
        val started = System.currentTimeMillis()
        // Each URL has its own runCatching, so a failed probe does not stop the next one.
        runCatching {
            val connection = URL(address).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                // The long read timeout leaves room for the larger download to finish.
                connection.readTimeout = 120_000
                // The body is thrown away after counting. HttpURLConnection throws here on an
                // error status, so those cases are logged as failures.
                val bytes = connection.inputStream.use { input ->
                    val buffer = ByteArray(16 * 1024)
                    var length: Long = 0
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // A Long keeps the running total from overflowing on large bodies.
                        length += count
                    }
                    length
                }
                // The elapsed time covers connecting and reading the whole body.
                Log.i("MessVpn/Probe", "$address code=${connection.responseCode} bytes=$bytes ms=${System.currentTimeMillis() - started}")
            } finally {
                // Runs on success and on failure, so each connection is released.
                connection.disconnect()
            }
        }.onFailure {
            Log.e("MessVpn/Probe", "$address failed", it)
        }
    }
}
