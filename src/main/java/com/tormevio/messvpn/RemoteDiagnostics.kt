/*
 * Starts, once per process, a single daemon thread that polls a diagnostics endpoint every 60
 * seconds after a 5-second delay. Each poll needs a stored device token of the expected shape.
 * When the server answers with a request id, it posts a snapshot of recorded diagnostic events
 * with the app version and OS.
 */
package com.tormevio.messvpn

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object RemoteDiagnostics {
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "diagnostic-requests").apply { isDaemon = true } }
    private val started = AtomicBoolean()
    fun directory(context: Context) = File(context.filesDir, "diagnostics")
    /**
     * compareAndSet makes only the first call record app_started and schedule polling, and the
     * application context is kept instead of the caller's.
     */
    fun start(context: Context) { val app = context.applicationContext; if (!started.compareAndSet(false, true)) return; DiagnosticEvents.record(directory(app), "app_started", "", ""); worker.scheduleWithFixedDelay({ poll(app) }, 5, 60, TimeUnit.SECONDS) }
    private fun poll(context: Context) {
        // The catch matters because scheduleWithFixedDelay suppresses all later runs once a task
        // throws.
        try { val token = SubscriptionAccess.load(context).optString("deviceToken"); if (!token.matches(Regex("[A-Za-z0-9_-]{40,100}"))) return
            // Characters outside the allowed set become "_" and the OS string is cut to 40
            // characters.
            val info = context.packageManager.getPackageInfo(context.packageName, 0); val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode.toString() else @Suppress("DEPRECATION") info.versionCode.toString(); val os = "Android ${Build.VERSION.RELEASE}".replace(Regex("[^A-Za-z0-9 ._-]"), "_").take(40)
            // Nothing is reported unless the server returns a request whose id is exactly 32
            // lowercase hex characters.
            val request = send(token, "poll", JSONObject().put("version", version).put("os", os)).optJSONObject("request") ?: return; val requestId = request.optString("id"); if (!requestId.matches(Regex("[a-f0-9]{32}"))) return
            send(token, "report", JSONObject(DiagnosticEvents.snapshot(directory(context))).put("version", version).put("os", os).put("requestId", requestId))
        } catch (_: Exception) { /* Polling errors are ignored. */ }
    }
    private fun send(token: String, path: String, body: JSONObject): JSONObject {
        // The body is posted with the token as a bearer credential, and a non-JSON reply throws
        // into poll's catch.
        val response = ByteArrayOutputStream(); UpdateHttp.get("https://updates.example/vpn/api/diagnostics/$path", response, 24_576, totalMs = 8_000, post = body.toString().toByteArray(StandardCharsets.UTF_8), bearer = token); return JSONObject(response.toString(StandardCharsets.UTF_8.name()))
    }
}
