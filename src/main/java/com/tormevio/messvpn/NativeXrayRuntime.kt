/*
 * Serializes calls that start the Xray engine and passes the memory limit only on the first call;
 * later calls pass zero.
 */
package com.tormevio.messvpn

import org.amnezia.vpn.protocol.xray.libXray.LibXray

internal object NativeXrayRuntime {
    private var memoryConfigured = false

    @Synchronized
    fun run(assetsPath: String, configPath: String, memoryLimit: Long): String? {
        val limit = if (memoryConfigured) 0L else memoryLimit
        memoryConfigured = true
        return LibXray.runXray(assetsPath, configPath, limit)
    }
}
