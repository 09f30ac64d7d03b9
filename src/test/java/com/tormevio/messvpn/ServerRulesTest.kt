/*
 * Checks, under Robolectric, how server loads, public status and pings are parsed, stored and
 * aged. It also checks how the server list is chosen from the access profile, the stored catalog
 * or the built-in pair. Stored times are set relative to SystemClock.elapsedRealtime or
 * System.currentTimeMillis, so each case lands a known distance before or after its limit. State
 * passes through files in filesDir that the tests write and then read back.
 */
package com.tormevio.messvpn

import android.os.SystemClock
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server list, loads and public status rules: ServerLoad, PublicServerStatus, ServerSelection. */
@RunWith(RobolectricTestRunner::class)
class ServerRulesTest {
    private val context = Host.app

    /**
     * load is left out when null, so "c" has no load field while "b" carries JSONObject.NULL.
     */
    private fun node(id: String, load: Any?, valid: Int) =
        JSONObject().put("id", id).put("validForSeconds", valid).apply { if (load != null) put("loadPercentHundredths", load) }

    @Test
    fun loadParseAndText() {
        val nodes = JSONArray()
            .put(node("a", 1000, 10)).put(node("b", JSONObject.NULL, 10)).put(node("c", null, 10))
            .put(node("d", 5, 31)).put(node("e", 5, 0)).put(node("f", -1, 10)).put(node("a", 1250, 30))
        // The nodes are parsed at 5 000 ms. The second "a" replaces the first, which gives an
        // expiry of 5 000 + 30 × 1 000 = 35 000. b (NULL), c (missing), d (31 s), e (0 s) and f
        // (negative load) are all dropped.
        assertEquals(mapOf("a" to ServerLoad(1250, 35_000)), ServerLoad.parse(JSONObject().put("nodes", nodes), 5_000))
        // 1250 hundredths reads as 12.5 with a point or a comma, chosen by the flag, and 1000
        // drops the zero decimal.
        assertEquals("12.5%", ServerLoad(1250, 0).text(true))
        assertEquals("12,5%", ServerLoad(1250, 0).text(false))
        assertEquals("10%", ServerLoad(1000, 0).text(true))
        // An expiry equal to the current time already counts as expired.
        assertTrue(ServerLoad(1, SystemClock.elapsedRealtime()).expired())
    }

    @Test
    fun fetchedStatusKeepsReachabilityAndLoadOnlyWhileFresh() {
        StandIn.start()
        val response = PublicServerStatus.fetch()
        // fetch reaches the server that StandIn started, and the status is stored as just
        // received.
        PublicServerStatus.store(context, response, SystemClock.elapsedRealtime())
        val fresh = PublicServerStatus.snapshot(context).nodes
        assertEquals(listOf("se", "ch", "de"), fresh.keys.toList())
        val se = fresh.getValue("se")
        assertEquals(true, se.reachable)
        assertEquals("se.probe.example" to 18451, se.host to se.port)
        assertEquals("42.5%", se.load?.text(true))
        // 45 s old: reachability (valid 60 s) stays, the 30 s load has expired.
        PublicServerStatus.store(context, response, SystemClock.elapsedRealtime() - 45_000)
        PublicServerStatus.snapshot(context).nodes.getValue("ch").let {
            assertEquals(true, it.reachable)
            assertNull(it.load)
        }
        // At 61 s old the reachability is gone as well, yet the probe port stays.
        PublicServerStatus.store(context, response, SystemClock.elapsedRealtime() - 61_000)
        PublicServerStatus.snapshot(context).nodes.getValue("de").let {
            assertNull(it.reachable)
            assertEquals(18453, it.port)
        }
        // Stored in the future (clock moved back): ignored.
        PublicServerStatus.store(context, response, SystemClock.elapsedRealtime() + 10_000)
        assertTrue(PublicServerStatus.snapshot(context).nodes.isEmpty())
    }

    @Test
    fun statusFieldsAreValidatedAndPingsCountOnTheSameNetworkOnly() {
        // Bad! is refused as an id. x keeps no reachability with its 91 s validity, and its spaced
        // host and port 70 000 become an empty string and 0. y's string "true" is not taken as
        // reachable, but its host and port stay.
        val nodes = JSONArray()
            .put(JSONObject().put("id", "Bad!").put("reachable", true).put("statusValidForSeconds", 60))
            .put(JSONObject().put("id", "x").put("reachable", true).put("statusValidForSeconds", 91).put("probeHost", "bad host").put("probePort", 70_000))
            .put(JSONObject().put("id", "y").put("reachable", "true").put("statusValidForSeconds", 60).put("probeHost", "y.example").put("probePort", 443))
        PublicServerStatus.store(context, JSONObject().put("nodes", nodes), SystemClock.elapsedRealtime())
        assertEquals(
            mapOf("x" to PublicServerStatus.Node(null, "", 0, null), "y" to PublicServerStatus.Node(null, "y.example", 443, null)),
            PublicServerStatus.snapshot(context).nodes
        )
        // The ping for se is stored under the current network key.
        PublicServerStatus.ping(context, "se", 120)
        val network = PublicServerStatus.networkKey(context)
        val now = System.currentTimeMillis()
        // Measured against that network key, ch's -1 and fi's other network are left out, de at 11
        // s old counts, and no at 301 s is too old, which leaves se and de.
        val stored = JSONObject(File(context.filesDir, "server-pings.json").readText())
            .put("ch", JSONObject().put("millis", -1).put("at", now - 11_000).put("network", network))
            .put("de", JSONObject().put("millis", 80).put("at", now - 11_000).put("network", network))
            .put("fi", JSONObject().put("millis", 50).put("at", now).put("network", "$network|other"))
            .put("no", JSONObject().put("millis", 50).put("at", now - 301_000).put("network", network))
        File(context.filesDir, "server-pings.json").writeText(stored.toString())
        assertEquals(mapOf("se" to 120L, "de" to 80L), PublicServerStatus.snapshot(context).pings)
    }

    private fun catalog(vararg servers: JSONObject) =
        File(context.filesDir, "server-catalog.json").writeText(JSONObject().put("servers", JSONArray(servers.toList())).toString())

    @Test
    fun serversComeFromProfileElseCatalogElseBuiltIn() {
        // With neither a profile nor a catalog, the built-in se and ch are listed and se is
        // selected.
        ServerSelection.servers(context).let { builtIn ->
            assertEquals(listOf("se", "ch"), builtIn.map { it.key })
            assertEquals(listOf("🇸🇪", "🇨🇭"), builtIn.map { it.flag })
            assertEquals("Sweden", builtIn[0].nameEn)
        }
        assertEquals("se", ServerSelection.selected(context).key)
        // The catalog entry given only as id "se" still lists Sweden in full, and Bad! is dropped.
        // The unknown country code ZZZ gives xx a globe flag and its key as both names.
        catalog(
            JSONObject().put("serverId", "de").put("label", "Германия").put("nameEn", "Germany").put("countryCode", "de"),
            JSONObject().put("id", "se"),
            JSONObject().put("serverId", "Bad!"),
            JSONObject().put("serverId", "xx").put("countryCode", "ZZZ")
        )
        assertEquals(
            listOf(
                MessServer("de", "Германия", "🇩🇪", "mess-server-de.properties", "Germany"),
                MessServer("se", "Швеция", "🇸🇪", "mess-server-se.properties", "Sweden"),
                MessServer("xx", "xx", "🌐", "mess-server-xx.properties", "xx")
            ),
            ServerSelection.servers(context)
        )
        // The active profile wins over the catalog; an expired one does not.
        Access.grant(context, "ch", "se")
        assertEquals(listOf("ch", "se"), ServerSelection.servers(context).map { it.key })
        val record = File(context.filesDir, "vpn-access.json")
        record.writeText(JSONObject(record.readText()).put("expiresAt", System.currentTimeMillis() / 1000 - 1).toString())
        // Once the record has expired, the catalog list comes back.
        assertEquals(listOf("de", "se", "xx"), ServerSelection.servers(context).map { it.key })
        catalog()
        // An empty catalog yields an empty list rather than the built-in pair.
        assertEquals(emptyList<MessServer>(), ServerSelection.servers(context))
    }

    @Test
    fun selectRequiresAProfileAndSelectedFallsBackToTheFirstListed() {
        catalog(JSONObject().put("serverId", "de"), JSONObject().put("serverId", "ch"))
        Access.grant(context, "se", "de")
        // The profile lists se and de, so ch, which only the catalog has, cannot be selected.
        val (se, de) = ServerSelection.servers(context)
        assertEquals(listOf(se, de), ServerSelection.available(context))
        assertThrows(IllegalArgumentException::class.java) {
            ServerSelection.select(context, MessServer("ch", "Швейцария", "🇨🇭", "mess-server-ch.properties", "Switzerland"))
        }
        ServerSelection.select(context, de)
        assertEquals(de, ServerSelection.selected(context))
        // A stored key outside the list falls back to the first listed server, se.
        File(context.filesDir, "selected-server.txt").writeText("ch")
        assertEquals(se, ServerSelection.selected(context))
    }
}
