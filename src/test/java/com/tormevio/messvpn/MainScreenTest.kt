package com.tormevio.messvpn

import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The main screen lists the servers with their probes, loads and selection. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Before
    fun start() {
        StandIn.start()
        Host.internet()
        // As in a new process: the catalog was not fetched in the last minute.
        SubscriptionAccess::class.java.getDeclaredField("directoryCheckedAt").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun stop() = Host.stopAll()

    /** The cards on screen, read anew each time. */
    private fun launch(): () -> List<ServerCardView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.activity = activity
        val container = activity.requireViewById<LinearLayout>(R.id.serversContainer)
        return { List(container.childCount) { container.getChildAt(it) as ServerCardView } }
    }

    /** Texts of a card: flag, name, status, then the ping and load labels and values. */
    private fun ServerCardView.texts() = Host.texts(this)

    @Test
    fun cardsShowTheProbeRoundAndTheLoadsOfTheStandIn() {
        val cards = launch()
        // The round ends with a final result for every server: a ping or no response.
        assertTrue(Host.until(30_000) { cards().size == 3 && cards().all { card -> card.texts().any { it.endsWith(" ms") || it == "No response" } } })
        assertEquals(listOf("se", "ch", "de"), cards().map { it.server.key })
        assertEquals(listOf("42.5%", "71%", "90%"), cards().map { card -> card.texts().last { it.endsWith("%") } })
        val pings = cards().associate { card -> card.server.key to card.texts().firstOrNull { it.endsWith(" ms") }?.removeSuffix(" ms")?.toLong() }
        // The stand-in opens the probe port of every server it serves: each ends the round with a ping.
        val served = JSONObject(File("stubs/server/data/server-load.json").readText()).getJSONArray("nodes")
        for (node in List(served.length()) { served.getJSONObject(it).getString("id") }) assertNotNull("$node answers: $pings", pings[node])
        val recommended = cards().filter { it.contentDescription.endsWith(", Recommended server") }
        assertEquals(1, recommended.size)
        assertEquals(pings.minBy { it.value!! }.key, recommended.single().server.key)
        // Without access nothing is selectable, so a tap leaves the selection as it was.
        cards()[2].performClick()
        assertEquals("se", ServerSelection.selected(Host.app).key)
    }

    @Test
    fun behindTheLicenceATapMovesTheSelectionAndMissingServersArePlaceholders() {
        Access.grant(Host.app, "se", "de")
        // The catalog as the app stores it (the process fetches it once a minute); ch is not in
        // the profile.
        File("stubs/server/data/catalog.json").copyTo(File(Host.app.filesDir, "server-catalog.json"))
        val cards = launch()
        assertTrue(Host.until(20_000) { cards().size == 3 })
        val byKey = { key: String -> cards().single { it.server.key == key } }
        assertTrue(byKey("ch").placeholder)
        assertFalse(byKey("ch").canSelect)
        assertTrue(Host.until(30_000) { byKey("de").canSelect })
        byKey("de").performClick()
        Host.step()
        assertEquals("de", ServerSelection.selected(Host.app).key)
        assertTrue(byKey("de").isSelected)
        assertFalse(byKey("se").isSelected)
    }
}
