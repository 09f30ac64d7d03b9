/*
 * Writes one masked line per connection event to a capped log in the app's files directory, after
 * passing the event, server name and error code to DiagnosticEvents. Until initialize sets the
 * directory, record returns at once and does nothing. Calls in this process take turns through
 * @Synchronized, and each write also holds a file lock on events.lock. When vpn.log reaches 512
 * KiB it is renamed to vpn.previous.log, so at most two log files exist.
 */
package com.tormevio.messvpn

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.time.OffsetDateTime

/**
 * Redacted connection lifecycle log. Long tokens, UUIDs and URLs in the
 * detail are masked before a line is written.
 */
object ConnectionLog {
    private const val MaxBytes = 512L * 1024L

    @Volatile private var directory: File? = null

    fun initialize(context: Context) {
        directory = File(context.filesDir, "diagnostics")
    }

    @Synchronized
    fun record(event: String, detail: String = "", error: Throwable? = null) {
        val directory = directory ?: return
        // Takes a server only when the name follows "server=" and ends at a space, semicolon or
        // the end of the text: "mode=a server=de-1;" gives "de-1". A name that is uppercase or
        // longer than 40 characters gives an empty string.
        val server = Regex("(?:^|[ ;])server=([a-z0-9_-]{1,40})(?:$|[ ;])")
            .find(detail)?.groupValues?.get(1).orEmpty()
        // A code derived from a thrown error wins over the code chosen by event name.
        val code = error?.let(DiagnosticEvents::errorCode) ?: when (event) {
            "permission_missing" -> "AUTH"
            "physical_network_lost", "waiting_for_network" -> "NETWORK"
            "health_failed" -> "HEALTH"
            else -> ""
        }
        DiagnosticEvents.record(directory, event, server, code)
        runCatching {
            directory.mkdirs()
            val suffix = error?.let { "${it.javaClass.simpleName}: ${it.message.orEmpty()}" }.orEmpty()
            // Line breaks are folded first so each event stays on one line; tokens, UUIDs and long
            // identifiers are then masked before URLs.
            val cleaned = listOf(detail, suffix).filter { it.isNotBlank() }.joinToString(" ")
                .replace(Regex("[\\r\\n]+"), " ")
                .replace(Regex("(?i)MESS-[A-Za-z0-9_-]+|[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}|[A-Za-z0-9_-]{32,}"), "[redacted]")
                .replace(Regex("https?://[^ ]+"), "[url]")
                .take(2000)
            val line = listOf(event.take(80).replace(Regex("[^A-Za-z0-9_]"), "_"), cleaned)
                .filter { it.isNotBlank() }.joinToString(" ")
            RandomAccessFile(File(directory, "events.lock"), "rw").use { lock ->
                lock.channel.lock().use {
                    val active = File(directory, "vpn.log")
                    if (active.length() >= MaxBytes) {
                        val previous = File(directory, "vpn.previous.log")
                        // If the old file can't be removed or the rename fails, this line is
                        // dropped, so vpn.log does not grow past the cap.
                        if (previous.exists() && !previous.delete()) return@use
                        if (!active.renameTo(previous)) return@use
                    }
                    active.appendText("${OffsetDateTime.now()} $line\n", Charsets.UTF_8)
                }
            }
        }
    }
}
