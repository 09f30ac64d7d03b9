/*
 * Keeps the tunnel state, the writer's process id and the connection start time in a JSON file
 * that other processes can read. publish holds the start time in memory in the writing process.
 * read returns a Snapshot only while the matching service process is alive.
 */
package com.tormevio.messvpn

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/** Stored UI snapshot of the tunnel state, trusted only while the VPN service process that wrote it is running. */
object TunnelUiState {
    /**
     * Elapsed-realtime millis when RUNNING was first published, and 0 while not running.
     */
    private var connectedSince = 0L

    private fun file(context: Context) = AtomicFile(File(context.filesDir, "vpn-ui-state.json"))

    fun publish(context: Context, state: XrayTunnelState) {
        if (state == XrayTunnelState.RUNNING) {
            // Repeated RUNNING publishes keep the first start time.
            if (connectedSince == 0L) connectedSince = SystemClock.elapsedRealtime()
        } else {
            connectedSince = 0
        }
        // Write failures are swallowed, so publish never throws.
        runCatching {
            val storage = file(context)
            val output = storage.startWrite()
            runCatching {
                output.write(JSONObject().put("state", state.name).put("pid", Process.myPid()).put("connectedSince", connectedSince).toString().toByteArray(Charsets.UTF_8))
                storage.finishWrite(output)
            }.onFailure {
                storage.failWrite(output)
                throw it
            }
        }
    }

    fun read(context: Context): Snapshot? = runCatching {
        val json = file(context).openRead().bufferedReader().use { JSONObject(it.readText()) }
        val manager = context.getSystemService(ActivityManager::class.java)
        // Only the first 30 running services are checked, and the pid must match the writer's.
        val serviceAlive = manager.getRunningServices(30).any {
            it.service.className == XrayVpnService::class.java.name && it.pid == json.optInt("pid") && it.foreground && it.started
        }
        // runCatching is inline, so this returns null from read itself.
        if (!serviceAlive) return null
        // Elapsed realtime restarts at boot, so a stored time of 0 or one above the current clock
        // is reported as 0.
        Snapshot(XrayTunnelState.valueOf(json.getString("state")), json.optLong("connectedSince").takeIf { it in 1..SystemClock.elapsedRealtime() } ?: 0)
    }.getOrNull()

    data class Snapshot(val state: XrayTunnelState, val connectedSince: Long)
}
