/*
 * First attempts device identity registration, then posts a presence report carrying a hashed
 * installation id, the platform and the app version code. The id and a next timestamp live in the
 * app_presence preferences. Success moves next six hours ahead and failure moves it fifteen
 * minutes ahead.
 */
package com.tormevio.messvpn

import android.content.Context
import android.provider.Settings
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

internal object InstallationPresence {
    fun report(context: Context) {
        // Exceptions here are discarded so the presence report still runs.
        runCatching {
            SubscriptionAccess.registerDeviceIdentity(context)
        }
        val values = context.getSharedPreferences("app_presence", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val nextInterval = 6 * 60 * 60 * 1000L
        val nextAllowed = values.getLong("next", 0L)
        val intervalRemaining = nextAllowed - now
        // Skips only when next is 1 ms to 6 h ahead; a past value, or one over 6 h ahead, lets the
        // report proceed.
        if (intervalRemaining in 1..nextInterval) return
        try {
            var id = values.getString("id", null)
            if (id == null) {
                val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // A missing, blank or fixed excluded ANDROID_ID falls back to a random UUID.
                val stableValue = raw?.takeUnless { it.isBlank() || it == "9774d56d682e549c" } ?: UUID.randomUUID().toString()
                val digest = MessageDigest.getInstance("SHA-256").digest("mess-installation-v1:$stableValue".toByteArray(StandardCharsets.UTF_8))
                // A SHA-256 digest of 32 bytes becomes 64 lowercase hex characters.
                id = digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                // commit stores the id synchronously before the request, so it is reused even if
                // the request fails.
                values.edit().putString("id", id).commit()
            }
            val body = JSONObject()
                .put("installationId", id)
                .put("platform", "android")
                .put("version", AppUpdates.code(context).toString())
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            val output = ByteArrayOutputStream()
            UpdateHttp.get("https://updates.example/vpn/api/installations/seen", output, 4096L, totalMs = 8000L, post = body)
            values.edit().putLong("next", now + nextInterval).apply()
        } catch (error: Exception) {
            // Any failure schedules the next attempt 15 minutes later.
            values.edit().putLong("next", now + 15 * 60 * 1000L).apply()
        }
    }
}
