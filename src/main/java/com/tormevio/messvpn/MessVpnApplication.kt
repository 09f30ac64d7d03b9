/*
 * Sets up state at app start: the log and network helpers are initialized in every process, while
 * remote diagnostics start only in the process whose name equals the package name.
 */
package com.tormevio.messvpn

import android.app.ActivityManager
import android.app.Application

class MessVpnApplication : Application() {
    @Volatile
    var activeProtocol: ActiveProtocol = ActiveProtocol.NONE

    override fun onCreate() {
        super.onCreate()
        ConnectionLog.initialize(this)
        VpnNetwork.initialize(this)
        val currentProcess = runCatching {
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // If the lookup throws or finds no match, currentProcess is null and diagnostics are
            // skipped.
            manager.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
        }.getOrNull()
        // Diagnostics run only in the main app process.
        if (currentProcess == packageName) runCatching { RemoteDiagnostics.start(this) }
    }
}
