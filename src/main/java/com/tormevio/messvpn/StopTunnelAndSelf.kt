/*
 * After the previous worker finishes, stops the tunnel, wake lock, foreground notification and the
 * service itself.
 */
package com.tormevio.messvpn

import android.app.Service.STOP_FOREGROUND_REMOVE
import kotlinx.coroutines.Job

internal suspend fun XrayVpnService.stopTunnelAndSelf(previousWorker: Job?) {
    previousWorker?.join()
    stopTunnel()
    releaseWakeLock()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
}
