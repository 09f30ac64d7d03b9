/*
 * Routes Xray library logs to Android logcat under one tag: raw writes decode as UTF-8 at debug
 * level, errors and warnings at their own levels.
 */
package com.tormevio.messvpn

import android.util.Log
import kotlin.text.Charsets
import org.amnezia.vpn.protocol.xray.libXray.Logger

class XrayLogSink : Logger {
    override fun write(message: ByteArray): Long {
        Log.d("MessVpn/XRay", String(message, Charsets.UTF_8))
        // Reports every byte as consumed.
        return message.size.toLong()
    }

    override fun error(message: String) {
        Log.e("MessVpn/XRay", message)
    }

    override fun warning(message: String) {
        Log.w("MessVpn/XRay", message)
    }
}
