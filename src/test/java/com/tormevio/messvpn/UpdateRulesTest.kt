package com.tormevio.messvpn

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules app updates rest on: manifest trust, retry delays, release and installer state. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    /**
     * 64 lowercase hex characters, the shape a SHA-256 must take here; the uppercase and
     * 63-character variants below are refused.
     */
    private val sha = "0123456789abcdef".repeat(4)
    private val url = "https://updates.example/vpn/downloads/Mess-VPN-Android-12.apk"

    @Test fun manifestSignedWithAnotherKeyOrOversizedIsRefused() {
        val manifest = """{"schema":1}""".toByteArray()
        val signer = Signature.getInstance("SHA256withRSA").apply {
            initSign(KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair().private)
            update(manifest)
        }
        val b64 = Base64.getEncoder()
        // Both values are passed Base64-encoded. The key was generated in the test, so the
        // signature cannot match, and the exact message is asserted.
        val refused = assertThrows(IOException::class.java) { UpdateTrust.verify(b64.encodeToString(manifest), b64.encodeToString(signer.sign())) }
        assertEquals("Invalid update signature", refused.message)
        // Each case exceeds one size limit while the other value is tiny, and both fail with the
        // size message rather than a signature error.
        for ((body, signature) in listOf("A".repeat(48_004) to "AAAA", "AAAA" to "A".repeat(1_028))) {
            assertEquals("Update manifest too large", assertThrows(IOException::class.java) { UpdateTrust.verify(body, signature) }.message)
        }
    }

    @Test fun downloadMetadataMustNameTheUpdateHostAndTheRelease() {
        UpdateTrust.validate(url, "Mess-VPN-Android-12.apk", 1_000, sha)
        // An explicit default port 443 is accepted, and so is a size exactly at MAX_PACKAGE_BYTES.
        UpdateTrust.validate(url.replace(".example/", ".example:443/"), "Mess-VPN-Android-12.apk", UpdateTrust.MAX_PACKAGE_BYTES, sha)
        // Each entry changes exactly one thing from the valid call: scheme, host, port, user info,
        // query, fragment, a file name that differs from the release, a dot segment, size 0, size
        // one over the maximum, an uppercase hash, a hash one character short.
        val refused = listOf(
            Triple(url.replace("https", "http"), 1_000L, sha),
            Triple(url.replace("updates.example", "service.example"), 1_000L, sha),
            Triple(url.replace(".example/", ".example:8443/"), 1_000L, sha),
            Triple(url.replace("https://", "https://user@"), 1_000L, sha),
            Triple("$url?v=2", 1_000L, sha),
            Triple("$url#top", 1_000L, sha),
            Triple(url.replace("12.apk", "13.apk"), 1_000L, sha),
            Triple(url.replace("/vpn/downloads/", "/vpn/downloads/../"), 1_000L, sha),
            Triple(url, 0L, sha),
            Triple(url, UpdateTrust.MAX_PACKAGE_BYTES + 1, sha),
            Triple(url, 1_000L, sha.uppercase()),
            Triple(url, 1_000L, sha.drop(1)),
        )
        for ((address, size, hash) in refused) {
            // The address is the assertion message, so a failure names the case that slipped
            // through.
            assertThrows(address, IOException::class.java) { UpdateTrust.validate(address, "Mess-VPN-Android-12.apk", size, hash) }
        }
        assertThrows(IOException::class.java) {
            // Refused even though the name matches the address, so the package must be an .apk.
            UpdateTrust.validate(url.replace(".apk", ".zip"), "Mess-VPN-Android-12.zip", 1_000, sha)
        }
    }

    @Test fun retryDelays() {
        // Attempts 0 and 1 wait one minute, attempt 2 five minutes, and attempt 3 and later
        // fifteen minutes; attempt 9 shows the cap.
        assertEquals(listOf(60_000L, 60_000L, 300_000L, 900_000L, 900_000L), listOf(0, 1, 2, 3, 9).map { UpdateTrust.retryMillis(it) })
    }

    @Test fun installerResultsForTheStoredSessionOnly() {
        val app = Host.app
        val prefs = AppUpdates.prefs(app)
        fun result(session: Int, status: Int, action: String = AppUpdates.RESULT) = Intent(action)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status)

        prefs.edit().putInt("session", 7).commit()
        AppUpdates.installResult(app, result(8, PackageInstaller.STATUS_FAILURE))
        // A result for another session id, or with another action, is ignored: the session stays
        // and no failure is recorded.
        AppUpdates.installResult(app, result(7, PackageInstaller.STATUS_FAILURE, "other"))
        assertEquals(7, prefs.getInt("session", -1))
        assertFalse(prefs.contains("install_failed"))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending user action with a confirmation intent stores that intent as a URI and keeps
        // the session open.
        AppUpdates.installResult(app, result(7, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.toUri(0), prefs.getString("confirmation", null))
        assertEquals(7, prefs.getInt("session", -1))

        AppUpdates.installResult(app, result(7, PackageInstaller.STATUS_FAILURE))
        assertEquals(listOf(false, false, true), listOf(prefs.contains("session"), prefs.contains("confirmation"), prefs.getBoolean("install_failed", false)))

        prefs.edit().putInt("session", 9).commit()
        // A pending user action without EXTRA_INTENT is treated as a failure: the session is
        // cleared and install_failed is set.
        AppUpdates.installResult(app, result(9, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals(listOf(false, true), listOf(prefs.contains("session"), prefs.getBoolean("install_failed", false)))

        prefs.edit().putInt("session", 10).commit()
        AppUpdates.installResult(app, result(10, PackageInstaller.STATUS_SUCCESS))
        // A default of true makes this check fail unless success leaves install_failed absent or
        // false.
        assertEquals(listOf(false, false), listOf(prefs.contains("session"), prefs.getBoolean("install_failed", true)))
    }

    @Test fun pendingReleaseTakesTheSavedReleaseOfTheInstallCode() {
        val app = Host.app
        val prefs = AppUpdates.prefs(app)
        assertNull(AppUpdates.pendingRelease(app))
        val saved = JSONObject().put("url", url).put("size", 1_000).put("sha256", sha).put("notes", "saved")
        // Saved releases are keyed by install code, and the "{}" saved under 13 is ignored below.
        prefs.edit().putLong("install_code", 12).putString("saved_release_12", saved.toString()).putString("saved_release_13", "{}").commit()
        assertEquals(AppUpdates.Release(12, url, 1_000, sha, "saved"), AppUpdates.pendingRelease(app))
        // Without a saved release only a cached manifest of that code counts; none verifies here.
        prefs.edit().putLong("install_code", 14).commit()
        // Code 14 has no saved release, and code 13 has only an empty one; both give null.
        assertNull(AppUpdates.pendingRelease(app))
        prefs.edit().putLong("install_code", 13).commit()
        assertNull(AppUpdates.pendingRelease(app))
    }

    @Test fun updateRequestsGoOnlyToTheUpdateHostWithAWellFormedToken() {
        for (address in listOf("https://service.example/vpn/api/catalog", "http://updates.example/x", "https://user@updates.example/x")) {
            assertThrows(address, IllegalArgumentException::class.java) { UpdateHttp.get(address, ByteArrayOutputStream(), 1_024) }
        }
        // The token's form is checked once the update host answers (the stand-in, on this machine).
        StandIn.start()
        assertThrows(IllegalArgumentException::class.java) {
            // The host passes here, so the IllegalArgumentException comes from the malformed
            // bearer token.
            UpdateHttp.get("https://updates.example/vpn/api/diagnostics/poll", ByteArrayOutputStream(), 1_024, post = ByteArray(0), bearer = "short token")
        }
    }
}
