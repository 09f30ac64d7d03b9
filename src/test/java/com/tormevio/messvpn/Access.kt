package com.tormevio.messvpn

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test code only: writes the access record the way SubscriptionAccess.save writes it, with the
 * named servers and the stand-in catalog's revision, so that tests of the jobs behind the
 * licence check can begin behind it.
 */
object Access {
    const val TOKEN = "test-device-token-0123456789abcdefghijklmnopqrstuvwxyz"

    fun grant(context: Context, vararg servers: String) {
        val list = JSONArray()
        for (key in servers) list.put(
            JSONObject()
                .put("serverId", key)
                .put("host", "$key.probe.example")
                .put("port", 443)
                .put("id", "3f1c2b9a-5d6e-4f70-8a91-b2c3d4e5f607")
                .put("serverName", "$key.probe.example")
                .put("publicKey", "A".repeat(43))
                .put("shortId", "abcd")
                .put("expectedExit", "127.0.0.1")
        )
        File(context.filesDir, "vpn-access.json").writeText(
            JSONObject()
                .put("verified", true)
                .put("deviceToken", TOKEN)
                .put("expiresAt", System.currentTimeMillis() / 1000 + 86_400)
                .put("profile", JSONObject().put("servers", list).put("serverRevision", "1"))
                .toString()
        )
    }
}
