/*
 * Checks, under Robolectric, the rules built on the access record in vpn-access.json: when access
 * counts as active, how a server profile loads from it, how transport entries parse and become
 * config JSON, and how HotTunnelRoutes orders its nodes. Each test starts from Access.grant. After
 * that, edit rewrites the stored record one field at a time and the result is read back through
 * the app's own calls, so the file is the only state the steps share.
 */
package com.tormevio.messvpn

import android.content.Context
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Offline access rules, the server profile and its transports, and the route sort built on them. */
@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private val context = Host.app
    private val uuid = "3f1c2b9a-5d6e-4f70-8a91-b2c3d4e5f607"
    private val pin = "ab".repeat(32)
    private val se = MessServer("se", "Швеция", "🇸🇪", "mess-server-se.properties", "Sweden")

    /**
     * Reads, changes and rewrites the stored record. The file must already exist, so this has to
     * follow Access.grant, or readText throws.
     */
    private fun edit(change: (JSONObject) -> Unit) {
        val file = File(context.filesDir, "vpn-access.json")
        file.writeText(JSONObject(file.readText()).also(change).toString())
    }
    private fun server(record: JSONObject): JSONObject = record.getJSONObject("profile").getJSONArray("servers").getJSONObject(0)

    /**
     * Builds an xhttp entry that passes parsing. Its id defaults to uuid, the profile's id, and
     * each test breaks one field at a time.
     */
    private fun xhttp(host: String, id: String = uuid) = JSONObject().put("protocol", "vless-xhttp").put("host", host).put("port", 8443)
        .put("id", id).put("serverName", host).put("httpHost", host).put("path", "/x").put("mode", "auto")
        .put("fingerprint", "chrome").put("alpn", JSONArray().put("h2")).put("extra", JSONObject())
    private fun hysteria(host: String) = JSONObject().put("protocol", "hysteria2").put("host", host).put("port", 8444)
        .put("serverName", host).put("auth", "secret").put("certificatePin", pin)
    private val reality = JSONObject().put("protocol", "vless-reality").put("id", uuid).put("host", "r.example").put("port", 8445)
        .put("serverName", "r.example").put("publicKey", "B".repeat(43)).put("shortId", "ab12").put("fingerprint", "chrome")

    @Test
    fun accessIsActiveOnlyVerifiedWithTokenAndUnexpiredOrOwner() {
        // With no record, access is inactive and checkout falls back to BUY_URL.
        assertFalse(SubscriptionAccess.active(context))
        assertFalse(SubscriptionAccess.hasSubscriptionKey(context))
        assertEquals(SubscriptionAccess.BUY_URL, SubscriptionAccess.checkoutUrl(context))
        Access.grant(context, "se")
        assertTrue(SubscriptionAccess.active(context))
        assertTrue(SubscriptionAccess.hasSubscriptionKey(context))
        // An active record that is not an owner's puts the device token in the checkout fragment.
        assertEquals("https://service.example/vpn/checkout/#device=${Access.TOKEN}", SubscriptionAccess.checkoutUrl(context))
        // expiresAt is in seconds, so this sets it one second in the past and the record is
        // expired.
        edit { it.put("expiresAt", System.currentTimeMillis() / 1000 - 1) }
        assertFalse(SubscriptionAccess.active(context))
        // owner keeps access active past expiry and sends checkout to BUY_URL, both with and
        // without an activationKey.
        edit { it.put("owner", true) }
        assertTrue(SubscriptionAccess.active(context))
        assertEquals(SubscriptionAccess.BUY_URL, SubscriptionAccess.checkoutUrl(context))
        edit { it.put("activationKey", "MESS-AB CD/1") }
        assertEquals(SubscriptionAccess.BUY_URL, SubscriptionAccess.checkoutUrl(context))
        // A non-owner record without expiresAt is inactive. Checkout then renews with the
        // form-encoded key, the space written as + and the slash as %2F.
        edit { it.put("owner", false).remove("expiresAt") }
        assertFalse(SubscriptionAccess.active(context))
        assertEquals("https://service.example/vpn/checkout/#renew=MESS-AB+CD%2F1", SubscriptionAccess.checkoutUrl(context))
        // A blank deviceToken, or verified set to false, turns access off even for an owner.
        edit { it.put("owner", true).put("deviceToken", " ") }
        assertFalse(SubscriptionAccess.active(context))
        edit { it.put("deviceToken", Access.TOKEN).put("verified", false) }
        assertFalse(SubscriptionAccess.active(context))
        // A trial device without a key of its own has no subscription key.
        edit { it.remove("activationKey"); it.put("verified", true).put("trial", true) }
        assertFalse(SubscriptionAccess.hasSubscriptionKey(context))
        // A truncated JSON record reads as inactive instead of throwing.
        File(context.filesDir, "vpn-access.json").writeText("{")
        assertFalse(SubscriptionAccess.active(context))
    }

    @Test
    fun profileLoadNeedsAccessTrimsAndRejectsBlankOrMissing() {
        // Loading without access throws IllegalStateException, and its message is the
        // subscription_enter_key string.
        val refused = assertThrows(IllegalStateException::class.java) { H1ServerProfile.load(context, se) }
        assertEquals(context.getString(R.string.subscription_enter_key), refused.message)
        Access.grant(context, "se")
        // Padding on host and a trailing newline on shortId must be trimmed. The expected port 443
        // and publicKey are fields this edit leaves as they were.
        edit { server(it).put("host", " se.probe.example ").put("shortId", "abcd\n") }
        val profile = H1ServerProfile.load(context, se)
        assertEquals(H1ServerProfile("se.probe.example", 443, uuid, "se.probe.example", "A".repeat(43), "abcd", "127.0.0.1"), profile)
        // A key absent from the profile and, below, a shortId that is blank after trimming both
        // throw IllegalArgumentException; a missing publicKey throws JSONException.
        assertThrows(IllegalArgumentException::class.java) { H1ServerProfile.load(context, se.copy(key = "ch")) }
        edit { server(it).put("shortId", "  ") }
        assertThrows(IllegalArgumentException::class.java) { H1ServerProfile.load(context, se) }
        edit { server(it).put("shortId", "abcd").remove("publicKey") }
        assertThrows(JSONException::class.java) { H1ServerProfile.load(context, se) }
    }

    @Test
    fun alternativesAndConfigShapes() {
        Access.grant(context, "se")
        edit { server(it).put("transports", JSONArray().put(xhttp("x.example")).put(hysteria("h.example")).put(xhttp("10.0.0.1")).put(reality)) }
        val profile = H1ServerProfile.load(context, se)
        val alternatives = profile.alternatives()
        assertEquals(listOf("r.example", "h.example", "10.0.0.1", "x.example"), alternatives.map { it.host })
        // Only the first alternative, the reality one, is checked for lteReserve, and none of the
        // alternatives carries nested transports of its own.
        assertTrue(alternatives[0].lteReserve)
        assertEquals(8444, alternatives[1].port)
        assertTrue(alternatives.all { it.transports.isEmpty() && it.xhttpTransports.isEmpty() && it.realityTransports.isEmpty() })

        val base = JSONObject(profile.config("10.9.8.7", 1080))
        val inbound = base.getJSONArray("inbounds").getJSONObject(0)
        assertEquals(listOf("127.0.0.1", 1080, "socks"), listOf(inbound.get("listen"), inbound.get("port"), inbound.get("protocol")))
        val outbounds = base.getJSONArray("outbounds")
        assertEquals(listOf("proxy", "fragment"), (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") })
        val proxy = outbounds.getJSONObject(0)
        val vnext = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(listOf("10.9.8.7", 443), listOf(vnext.get("address"), vnext.get("port")))
        val stream = proxy.getJSONObject("streamSettings")
        assertEquals("fragment", stream.getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals("abcd", stream.getJSONObject("realitySettings").getString("shortId"))

        // An alternative's config has a single outbound aimed at the given address, and it uses
        // the entry's own port, 8443 for the xhttp one.
        val quic = JSONObject(alternatives[1].config("1.2.3.4", 1081)).getJSONArray("outbounds")
        assertEquals(1, quic.length())
        assertEquals("hysteria", quic.getJSONObject(0).getString("protocol"))
        assertEquals("1.2.3.4", quic.getJSONObject(0).getJSONObject("settings").getString("address"))
        val web = JSONObject(alternatives[3].config("1.2.3.4", 1081)).getJSONArray("outbounds")
        assertEquals(1, web.length())
        assertEquals("xhttp", web.getJSONObject(0).getJSONObject("streamSettings").getString("network"))
        assertEquals(8443, web.getJSONObject(0).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
    }

    /**
     * There are nine entries, but only the first eight are read, so the valid h8.example is never
     * reached. h0 survives with salamander obfs. h1 (obfs other), h2 (short pin), ::1, h4 (control
     * character in auth), h5 (port 0) and the xhttp entry are each skipped, which leaves h0 and
     * h7.
     */
    @Test
    fun hysteriaParseSkipsInvalidEntriesWithinTheFirstEight() {
        val entries = JSONArray()
            .put(hysteria("h0.example").put("obfs", "salamander").put("obfsPassword", "pw"))
            .put(hysteria("h1.example").put("obfs", "other").put("obfsPassword", "pw"))
            .put(hysteria("h2.example").put("certificatePin", "abc"))
            .put(hysteria("::1"))
            .put(hysteria("h4.example").put("auth", "a\u0001"))
            .put(hysteria("h5.example").put("port", 0))
            .put(xhttp("h6.example"))
            .put(hysteria("h7.example"))
            .put(hysteria("h8.example"))
        val parsed = HysteriaTransport.parse(entries)
        assertEquals(listOf("h0.example", "h7.example"), parsed.map { it.host })
        // obfsPassword becomes the password of the first udp finalmask, and an entry without obfs
        // gets no finalmask at all.
        val masked = parsed[0].outbound("9.9.9.9")
        assertEquals("9.9.9.9", masked.getJSONObject("settings").getString("address"))
        val mask = masked.getJSONObject("streamSettings").getJSONObject("finalmask").getJSONArray("udp").getJSONObject(0)
        assertEquals("pw", mask.getJSONObject("settings").getString("password"))
        assertFalse(parsed[1].outbound("9.9.9.9").getJSONObject("streamSettings").has("finalmask"))
        assertTrue(HysteriaTransport.parse(null).isEmpty())
    }

    @Test
    fun xhttpParseSkipsInvalidEntriesWithinTheFirstEight() {
        // a.example is kept, and so is c.example, whose duplicated h2 is accepted. Skipped are b1
        // (id other than uuid), b2 (path without a leading slash), b3 (space in path), b4 (mode
        // fast), b5 (its four-entry alpn) and b6 (downloadSettings in extra). d.example is the
        // ninth entry and is never read.
        val entries = JSONArray()
            .put(xhttp("a.example"))
            .put(xhttp("b1.example", id = "other"))
            .put(xhttp("b2.example").put("path", "x"))
            .put(xhttp("b3.example").put("path", "/a b"))
            .put(xhttp("b4.example").put("mode", "fast"))
            .put(xhttp("b5.example").put("alpn", JSONArray().put("h2").put("h2").put("h3").put("http/1.1")))
            .put(xhttp("b6.example").put("extra", JSONObject().put("downloadSettings", JSONObject())))
            .put(xhttp("c.example").put("alpn", JSONArray().put("h2").put("h2")))
            .put(xhttp("d.example"))
        val parsed = XhttpTransport.parse(entries, uuid)
        assertEquals(listOf("a.example", "c.example"), parsed.map { it.host })
        val outbound = parsed[0].outbound("9.9.9.9")
        assertEquals("9.9.9.9", outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        assertEquals("/x", outbound.getJSONObject("streamSettings").getJSONObject("xhttpSettings").getString("path"))
        assertTrue(XhttpTransport.parse(null, uuid).isEmpty())
    }

    @Test
    fun routesFromProfilesSortByPaidIdentityThenPreferredKeyThenPaidPriority() {
        Access.grant(context, "se", "ch")
        edit { server(it).put("transports", JSONArray().put(xhttp("x.example")).put(xhttp("10.0.0.1"))) }
        // The stored paid preference names se's x.example on port 8443.
        context.getSharedPreferences("vpn_route_preference", Context.MODE_PRIVATE).edit()
            .putString("paid", "se|x.example|8443|true").commit()
        val port = ServerSocket(0).use { it.localPort }
        // create may return null, and checkNotNull then fails the test; use closes the routes when
        // the block ends.
        val routes = checkNotNull(HotTunnelRoutes.create(context, se, "127.0.0.1", port))
        routes.use {
            // se yields proxy plus one standby per transport, and ch yields a single standby. The
            // paid priorities are 2, 0, 1, 2, and economy.ordinary holds just proxy and
            // standby-ch-0, the two with priority 2.
            assertEquals(listOf("proxy", "standby-se-1", "standby-se-2", "standby-ch-0"), routes.nodes.map { it.tag })
            assertEquals(listOf(2, 0, 1, 2), routes.nodes.map { it.paidPriority })
            assertEquals(listOf("proxy", "standby-ch-0"), routes.economy.ordinary.map { it.tag })
            val order = PaidPriorityComparator(PreferredKeyComparator(RouteIdentityComparator(routes), "ch"))
            // standby-se-2 leads both orders. Preferring ch moves standby-ch-0 ahead of
            // standby-se-1 and proxy; with no preference it falls to last.
            assertEquals(listOf("standby-se-2", "standby-ch-0", "standby-se-1", "proxy"), routes.nodes.sortedWith(order).map { it.tag })
            val noPreference = PaidPriorityComparator(PreferredKeyComparator(RouteIdentityComparator(routes), null))
            assertEquals(listOf("standby-se-2", "standby-se-1", "proxy", "standby-ch-0"), routes.nodes.sortedWith(noPreference).map { it.tag })
        }
    }
}
