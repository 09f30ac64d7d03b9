/*
 * Keeps the app's subscription state as a JSON record in app storage and exchanges JSON with a
 * remote service for activation, trials, profiles, the server catalog and sessions. Every network
 * call goes through api, which turns any non-200 reply into an AccessException that carries the
 * service's error code. activate, startTrial and refresh pass server replies to save, which checks
 * the server list, marks the record verified and writes it atomically. load, active, profile,
 * status and checkoutUrl read that record back. The methods that write files are synchronized on
 * this object, so their read-modify-write steps do not interleave.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.Network
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object SubscriptionAccess {
    const val BUY_URL = "https://service.example/vpn/checkout/"
    private const val API_BASE = "https://service.example/vpn/api"
    /**
     * Minimum gap between catalog checks in updateServerDirectory, measured on the
     * elapsed-realtime clock.
     */
    private const val CATALOG_REFRESH_MS = 60_000L
    /**
     * elapsedRealtime of the last catalog check; zero means no check has run yet in this process.
     */
    @Volatile private var directoryCheckedAt = 0L
    /**
     * Device token whose identity was last registered, so registerDeviceIdentity posts at most
     * once per token per process.
     */
    @Volatile private var identityRegisteredToken = ""

    /**
     * Carries the service's error code so errorMessage can map it to English text.
     */
    class AccessException(val code: String, message: String) : IllegalStateException(message)

    private fun storage(context: Context) = AtomicFile(File(context.filesDir, "vpn-access.json"))

    /**
     * Any failure, such as a missing file or bad JSON, yields an empty object, so callers see
     * blank strings and false flags instead of an exception.
     */
    fun load(context: Context): JSONObject =
        try {
            storage(context).openRead().bufferedReader(Charsets.UTF_8)
                .use { JSONObject(it.readText()) }
        } catch (_: Throwable) { JSONObject() }

    /**
     * Requires a verified record with a device token, plus either owner status or an expiresAt in
     * Unix seconds that is still ahead. For example, expiresAt 1000 is active at 999 s and
     * inactive at 1000 s.
     */
    fun active(context: Context): Boolean {
        val access = load(context)
        return access.optBoolean("verified") &&
            access.optString("deviceToken").isNotBlank() && (
                access.optBoolean("owner") ||
                    access.optLong("expiresAt") > System.currentTimeMillis() / 1000
            )
    }

    /**
     * Searches the saved profile's servers by serverId and returns null when there is no profile
     * or no match. save keeps serverIds unique, so the first match is the only one.
     */
    fun profile(context: Context, key: String): JSONObject? {
        val servers = load(context).optJSONObject("profile")?.optJSONArray("servers")
            ?: return null
        for (index in 0 until servers.length()) {
            val item = servers.getJSONObject(index)
            if (item.optString("serverId") == key) return item
        }
        return null
    }

    private fun api(
        path: String,
        body: JSONObject?,
        token: String = "",
        connectTimeoutMs: Int = 8_000,
        readTimeoutMs: Int = 40_000,
        physicalNetwork: Network? = null
    ): JSONObject {
        val url = URL("$API_BASE/$path")
        // A network passed by the caller wins; otherwise VpnNetwork.current() is tried, and when
        // that is null the default URL.openConnection is used.
        val network = physicalNetwork ?: VpnNetwork.current()
        val connection = (network?.openConnection(url)
            ?: url.openConnection()) as HttpURLConnection
        return try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            // Redirects are not followed, so a 3xx status reaches the non-200 branch and is read
            // from the error stream.
            connection.instanceFollowRedirects = false
            if (token.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $token")
            }
            // A non-null body makes the request a JSON POST; a null body leaves it a GET.
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val status = connection.responseCode
            // The error stream can be null, and error() then throws IllegalStateException. A reply
            // body that is not JSON throws JSONException from the parse below.
            val stream = if (status == 200) connection.inputStream else connection.errorStream
            val text = (stream ?: error("Service unavailable"))
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val value = JSONObject(text)
            if (status != 200) {
                // optString returns an empty string for a missing key, so the fallback texts apply
                // only when the reply has no error object at all.
                val error = value.optJSONObject("error")
                throw AccessException(
                    error?.optString("code") ?: "SERVICE_ERROR",
                    error?.optString("message") ?: "Service unavailable"
                )
            }
            value
        } finally { connection.disconnect() }
    }

    /**
     * Writes a random UUID on first use and reuses it on every later call, trimmed on read.
     */
    private fun identity(context: Context): String {
        val file = File(context.filesDir, "vpn-installation-id.txt")
        if (!file.exists()) file.writeText(UUID.randomUUID().toString())
        return file.readText().trim()
    }

    /**
     * Returns null when the Android ID is missing or fails the checks below, and when any step
     * throws.
     */
    private fun deviceIdentity(context: Context): String? = runCatching {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.lowercase(Locale.ROOT)
        // Skip malformed, all-zero and the well-known shared Android ID.
        val normalized = androidId?.takeIf { value ->
            Regex("[a-f0-9]{1,16}").matches(value) &&
                value.any { it != '0' } &&
                value != "9774d56d682e549c"
        } ?: return@runCatching null
        // Hashes a fixed prefix plus the normalized ID, so only a 64-character lowercase hex
        // digest leaves the device.
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "mess-vpn-device-v1:android:$normalized".toByteArray(Charsets.UTF_8)
        )
        digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }.getOrNull()

    /**
     * Returns quietly when there is no token, when this token is already registered, or when no
     * device identity is available. A failed api call throws before the token is recorded, so the
     * next call tries again.
     */
    @Synchronized fun registerDeviceIdentity(context: Context) {
        val token = load(context).optString("deviceToken")
        if (token.isBlank() || token == identityRegisteredToken) return
        val identity = deviceIdentity(context) ?: return
        api(
            "device/identity",
            JSONObject()
                .put("platform", "android")
                .put("deviceIdentity", identity),
            token,
            connectTimeoutMs = 1_500,
            readTimeoutMs = 2_000
        )
        identityRegisteredToken = token
    }

    /**
     * An IOException gets fixed text in either language. Other errors show the server's message
     * as-is in non-English mode, and only English mode maps codes.
     */
    fun errorMessage(context: Context, error: Exception): String {
        if (error is IOException) {
            return if (AppLanguage.selected(context) == "en")
                "Cannot reach the server. Check your internet connection or try another network."
            else
                "Нет связи с сервером. Проверьте интернет или попробуйте другую сеть."
        }
        if (AppLanguage.selected(context) != "en") {
            return error.message ?: context.getString(R.string.unknown_error)
        }
        // Errors that are not AccessException have a null code and fall through to the else
        // branch.
        return when ((error as? AccessException)?.code) {
            "INVALID_KEY", "KEY_NOT_FOUND" -> "Subscription key not found. Check the key and try again."
            "KEY_REVOKED" -> "This subscription key has been disabled. Contact support."
            "KEY_EXPIRED" -> context.getString(R.string.subscription_expired)
            "DEVICE_LIMIT" -> "This key is already activated on two devices. This device has not been added."
            "DEVICE_CLEANUP_PENDING" -> "The service is temporarily unavailable. Please try again later."
            "DEVICE_REVOKED", "INVALID_DEVICE_TOKEN", "DEVICE_TOKEN_REQUIRED" ->
                "Device access is no longer valid. Activate the subscription key again."
            "SUBSCRIPTION_KEY_PRESENT" -> context.getString(R.string.subscription_key_present)
            "TRIAL_EXPIRED" -> "The free trial has already been used on this device."
            "TRIAL_ALREADY_USED" -> "The free trial has already been used on this device."
            "TRIAL_DEVICE_BOUND" -> "Free access can only be used on the device where it was activated."
            "TEST_DEVICE_LIMIT" -> "This test key has reached its limit of 20 devices. This device has not been added."
            "CHECKOUT_DISABLED", "RECURRING_UNAVAILABLE", "PROVISIONING_UNAVAILABLE",
            "SERVICE_UNAVAILABLE" -> "The service is temporarily unavailable. Please try again later."
            "RATE_LIMITED" -> "Too many requests. Please wait and try again."
            "INVALID_PARAMETER", "INVALID_DEVICE" -> "Could not verify the device. Please try again."
            "CONSENT_REQUIRED" -> "Confirm the payment terms on the payment page."
            "TARIFF_CHANGED" -> "The price has changed. Check the current terms on the payment page."
            "OWNER_HAS_LIFETIME_ACCESS" -> "This key already has lifetime access."
            else -> if (error.message == context.getString(R.string.trial_device_unavailable)) {
                // Lets the text thrown by trialIdentity through unchanged. That error is an
                // IllegalStateException, so it always reaches this branch.
                error.message!!
            } else {
                "Could not complete the request. Please try again or contact support."
            }
        }
    }

    @Synchronized
    fun updateServerDirectory(context: Context) {
        val now = SystemClock.elapsedRealtime()
        // Skips when the last check was less than 60 000 ms ago. For example, a check at 10 000
        // and a call at 50 000 give 40 000, which is in range, so the method returns. A zero stamp
        // or a negative difference forces a check.
        if (now - directoryCheckedAt in 0 until CATALOG_REFRESH_MS &&
            directoryCheckedAt != 0L) return
        // The stamp is set before the request, so a failed fetch still holds off retries for the
        // full interval.
        directoryCheckedAt = now
        val catalog = api(
            "catalog",
            null,
            connectTimeoutMs = 1_500,
            readTimeoutMs = 2_000
        )
        val access = load(context)
        val revision = catalog.optString("serverRevision")
        val cachedRevision = access.optJSONObject("profile")
            ?.optString("serverRevision").orEmpty()
        // Prefers the top-level serverRevision that refresh writes, and falls back to the one
        // stored inside the profile.
        val accessRevision = access.optString("serverRevision", cachedRevision)
        // Only a non-blank revision that differs from the saved one triggers refresh, and only
        // while access is active. If refresh throws, the catalog file below is not written.
        if (active(context) && revision.isNotBlank() && revision != accessRevision)
            refresh(context)
        // Written atomically like the access record: failWrite discards the partial file and the
        // error is rethrown.
        val file = AtomicFile(File(context.filesDir, "server-catalog.json"))
        val stream = file.startWrite()
        try {
            stream.write(catalog.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    /**
     * Uses the caller's network and short timeouts instead of the VpnNetwork lookup.
     */
    fun session(
        action: String,
        id: String,
        node: String,
        token: String,
        network: Network
    ): JSONObject = api(
        "session",
        JSONObject().put("action", action).put("sessionId", id).put("nodeId", node),
        token,
        connectTimeoutMs = 2_000,
        readTimeoutMs = 3_000,
        physicalNetwork = network
    )

    fun catalog(): JSONObject = api(
        "catalog",
        null,
        connectTimeoutMs = 1_500,
        readTimeoutMs = 2_000
    )

    fun serverLoads(context: Context): JSONObject = api(
        "server-load",
        null,
        connectTimeoutMs = 1_500,
        readTimeoutMs = 2_000
    )

    /**
     * Needs a saved device token; getString throws when the key is absent.
     */
    fun subscription(context: Context): JSONObject =
        api("subscription", null, load(context).getString("deviceToken"))

    fun cancelSubscription(context: Context): JSONObject =
        api("subscription/cancel", JSONObject(), load(context).getString("deviceToken"))

    /**
     * Unlike deviceIdentity, hashes the raw Android ID without lowercasing or a pattern check, and
     * uses a different prefix. It throws with the localized text that errorMessage passes through.
     */
    private fun trialIdentity(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        if (androidId.isNullOrBlank() || androidId == "9774d56d682e549c") {
            error(context.getString(R.string.trial_device_unavailable))
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "mess-vpn-trial-v1:android:$androidId".toByteArray(Charsets.UTF_8)
        )
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * && binds tighter than ||, so a stored activation key alone counts, as does a verified
     * non-trial record with a device token.
     */
    fun hasSubscriptionKey(context: Context): Boolean {
        val access = load(context)
        return access.optString("activationKey").isNotBlank() ||
            access.optBoolean("verified") && !access.optBoolean("trial") &&
            access.optString("deviceToken").isNotBlank()
    }

    fun trialStatus(context: Context): JSONObject = api(
        "trial/status",
        JSONObject().put("deviceId", trialIdentity(context)).put("platform", "android"),
        load(context).optString("deviceToken")
    )

    @Synchronized
    fun startTrial(context: Context) {
        // Refuses locally with the same code errorMessage maps, before any request is made.
        if (hasSubscriptionKey(context)) {
            throw AccessException(
                "SUBSCRIPTION_KEY_PRESENT",
                context.getString(R.string.subscription_key_present)
            )
        }
        val response = api(
            "trial",
            JSONObject()
                .put("deviceId", trialIdentity(context))
                .put("platform", "android")
                .put("appVersion", "1.0"),
            load(context).optString("deviceToken")
        )
        // save throws on a reply without a valid server list, leaving the previous record on disk.
        save(context, response)
    }

    /**
     * A non-owner with a saved key gets a renewal link, and a non-owner with only a device token
     * gets a device link. Owners and records without a token get BUY_URL. Values are URL-encoded
     * into the fragment.
     */
    fun checkoutUrl(context: Context): String {
        val access = load(context)
        val renewalKey = access.optString("activationKey")
        if (renewalKey.isNotBlank() && !access.optBoolean("owner")) {
            return "https://service.example/vpn/checkout/#renew=" +
                URLEncoder.encode(renewalKey, "UTF-8")
        }
        val deviceToken = access.optString("deviceToken")
        if (deviceToken.isBlank() || access.optBoolean("owner")) return BUY_URL
        return "https://service.example/vpn/checkout/#device=" +
            URLEncoder.encode(access.getString("deviceToken"), "UTF-8")
    }

    @Synchronized fun activate(context: Context, key: String) {
        val identityFile = File(context.filesDir, "vpn-installation-id.txt")
        if (!identityFile.exists()) identityFile.writeText(UUID.randomUUID().toString())
        val body = JSONObject()
            .put("activationKey", key.trim())
            .put("installationId", if (load(context).optBoolean("trial")) {
                trialIdentity(context)
            } else {
                identityFile.readText().trim()
            })
            .put("platform", "android")
            .put("appVersion", "1.0")
        deviceIdentity(context)?.let { body.put("deviceIdentity", it) }
        val response = api("activate", body)
        // Stores the trimmed key so hasSubscriptionKey and checkoutUrl see it later.
        response.put("activationKey", key.trim())
        save(context, response)
    }

    /**
     * Merges the reply into the existing record instead of replacing it, so activationKey and
     * deviceToken are kept. Throws the localized prompt when no token is saved.
     */
    @Synchronized fun refresh(context: Context) {
        val access = load(context)
        val deviceToken = access.optString("deviceToken")
        if (deviceToken.isBlank()) error(context.getString(R.string.subscription_enter_key))
        val response = api("profile", null, deviceToken)
        access.put("profile", JSONObject().put("servers", response.getJSONArray("servers")))
        access.put("owner", response.optBoolean("owner"))
        // A missing expiresAt is stored as JSON null, which optLong later reads as 0, so a
        // non-owner then counts as expired.
        access.put("expiresAt", response.opt("expiresAt") ?: JSONObject.NULL)
        access.put("serverRevision", response.optString("serverRevision"))
        // Keeps the previous trial flag when the reply omits it.
        access.put("trial", response.optBoolean("trial", access.optBoolean("trial")))
        save(context, access)
    }

    // Validates the server list before persisting it as the verified access record.
    private fun save(context: Context, value: JSONObject) {
        // check throws IllegalStateException for a missing or empty list, and require throws
        // IllegalArgumentException for a bad entry. In both cases nothing is written.
        check((value.optJSONObject("profile")?.optJSONArray("servers")?.length() ?: 0) > 0)
        val servers = value.getJSONObject("profile").getJSONArray("servers")
        val identifiers = LinkedHashSet<String>()
        for (index in 0 until servers.length()) {
            val server = servers.getJSONObject(index)
            val id = server.getString("serverId")
            // An id must start with a lowercase letter or digit and be 1 to 40 characters long; a
            // duplicate makes add return false and fails require.
            require(id.matches(Regex("[a-z0-9][a-z0-9_-]{0,39}")) && identifiers.add(id))
            listOf("host", "id", "serverName", "publicKey", "shortId").forEach {
                require(server.getString(it).isNotBlank())
            }
            val port = server.getInt("port")
            require(port in 1..65535)
        }
        // verified is set only after every server has passed validation.
        value.put("verified", true)
        val file = storage(context)
        val stream = file.startWrite()
        try {
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(stream)
        } catch (error: Throwable) {
            file.failWrite(stream)
            throw error
        }
    }

    fun status(context: Context): String {
        val access = load(context)
        val english = AppLanguage.selected(context) == "en"
        if (!access.optBoolean("verified")) return context.getString(R.string.subscription_no_key)
        if (access.optBoolean("owner")) return context.getString(R.string.subscription_lifetime)
        val seconds = access.optLong("expiresAt") - System.currentTimeMillis() / 1000
        if (seconds <= 0) return context.getString(R.string.subscription_expired)
        // Rounds up to whole days: 1 s gives 1 day, and 86 401 s gives 2.
        val days = (seconds + 86399) / 86400
        // Russian plural forms: 11 and 111 take дней, 21 takes день, 22 takes дня, and 25 takes
        // дней.
        val ruWord = when {
            days % 100 in 11..14 -> "дней"
            days % 10 == 1L -> "день"
            days % 10 in 2..4L -> "дня"
            else -> "дней"
        }
        if (english) return "$days " + if (days == 1L) "day left" else "days left"
        return "Осталось $days $ruWord"
    }
}
