/*
 * Forces a VPN stop to finish within five seconds of an explicit disconnect. arm records the pid
 * of this app's ":xray" process, then a daemon thread sleeps out the deadline. If that process is
 * still listed, the thread stops XrayVpnService, kills the process and polls briefly until the
 * process leaves the list. It then broadcasts a STOPPED state to this package only. A shared
 * generation counter ties everything together: cancel or a newer arm bumps it, so an earlier
 * thread does nothing when it wakes.
 */
package com.tormevio.messvpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicLong

internal object VpnStopWatchdog {
    private const val STOP_TIMEOUT_MS = 5_000L
    private val generation = AtomicLong()

    fun cancel() {
        generation.incrementAndGet()
    }

    fun arm(context: Context) {
        val applicationContext = context.applicationContext
        // Each arm and each cancel increments the counter, so a thread whose captured value no
        // longer matches is stale and exits.
        val armGeneration = generation.incrementAndGet()
        val processName = applicationContext.packageName + ":xray"
        val activityManager = applicationContext.getSystemService(ActivityManager::class.java)
        // The pid is captured at arm time so a process restarted under the same name with a new
        // pid is not killed; a null pid means any matching process qualifies.
        val targetPid = activityManager.runningAppProcesses
            ?.firstOrNull { it.uid == Process.myUid() && it.processName == processName }
            ?.pid
        Thread({
            SystemClock.sleep(STOP_TIMEOUT_MS)
            // A cancel or re-arm during the sleep ends this thread with no kill and no broadcast.
            if (generation.get() != armGeneration) return@Thread
            val processes = activityManager.runningAppProcesses
            val targetProcess = processes?.firstOrNull {
                it.uid == Process.myUid() &&
                    it.processName == processName &&
                    (targetPid == null || it.pid == targetPid)
            }
            if (targetProcess != null) {
                Log.w("MessVpn/Stop", "Explicit disconnect deadline; terminating VPN process")
                applicationContext.stopService(Intent(applicationContext, XrayVpnService::class.java))
                Process.killProcess(targetProcess.pid)
                // Wait briefly for the killed process to leave the process list.
                for (attempt in 0 until 20) {
                    val currentProcesses = activityManager.runningAppProcesses ?: break
                    if (currentProcesses.isEmpty() ||
                        currentProcesses.none { it.pid == targetProcess.pid }
                    ) {
                        break
                    }
                    SystemClock.sleep(50)
                }
                // If the killed pid is still present, the thread returns without announcing
                // STOPPED.
                if (activityManager.runningAppProcesses?.any { it.pid == targetProcess.pid } == true) {
                    return@Thread
                }
            }
            // Rechecked because stopping and killing took time, during which cancel or arm may
            // have run.
            if (generation.get() == armGeneration) {
                applicationContext.sendBroadcast(
                    Intent(XrayVpnService.ACTION_STATE)
                        .setPackage(applicationContext.packageName)
                        .putExtra("xray_state", "STOPPED")
                )
            }
        }, "vpn-stop-deadline").apply {
            isDaemon = true
            start()
        }
    }
}
