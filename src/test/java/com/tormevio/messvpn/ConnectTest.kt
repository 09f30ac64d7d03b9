/*
 * Tests the power button end to end in two cases. Without an access record, the attempt ends with
 * the enter-key message and no running service. After Access.grant, it reaches the connected
 * status with the engine's SOCKS port listening, and a second press tears everything down. Each
 * test registers its MainActivity as Host.activity so Host.step can answer the consent request.
 * The @After hook destroys whatever services Host holds, so one test's engine does not carry into
 * the next.
 */
package com.tormevio.messvpn

import java.io.File
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Connect and disconnect through the screen: power button -> consent -> XrayVpnService -> engine stand-in -> server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private lateinit var screen: MainActivity

    @Before
    fun start() {
        StandIn.start()
        Host.internet()
    }

    @After
    fun stop() {
        Host.stopAll()
        Host.activity = null
    }

    private fun open() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.activity = screen
    }

    private fun press() = screen.findViewById<MockupPowerButton>(R.id.connectButton).performClick()
    private fun text(id: Int) = screen.findViewById<MotionTextView>(id).text.toString()
    /**
     * A getter, so each read reflects the services Host holds at that moment.
     */
    private val service get() = Host.running(XrayVpnService::class.java)

    @Test
    fun withoutAccessThePowerButtonAsksForTheKeyAndTheServiceStops() {
        open()
        press()
        val message = screen.getString(R.string.error_template, screen.getString(R.string.subscription_enter_key))
        // Both parts must hold in the same step: the wait ends only once the message is shown and
        // Host no longer holds an XrayVpnService.
        assertTrue(Host.until(20_000) { text(R.id.powerCaption) == message && service == null })
        assertEquals(screen.getString(R.string.status_disconnected), text(R.id.statusValue))
    }

    @Test
    fun behindTheLicenceThePowerButtonConnectsAndDisconnects() {
        Access.grant(Host.app, "se")
        open()
        press()
        assertTrue(Host.until(30_000) { text(R.id.statusValue) == screen.getString(R.string.status_connected) })
        assertEquals(ActiveProtocol.RELAY, (Host.app as MessVpnApplication).activeProtocol)
        // The engine stand-in serves the SOCKS inbound the service configured.
        val config = JSONObject(File(Host.app.getDir("xray", 0), "config.json").readText())
        // The first inbound's port is the one the service wrote into config.json, so connecting to
        // it proves the engine listens there.
        val socks = config.getJSONArray("inbounds").getJSONObject(0).getInt("port")
        Socket("127.0.0.1", socks).close()

        press()
        assertTrue(Host.until(10_000) { text(R.id.statusValue) == screen.getString(R.string.status_disconnected) })
        assertEquals(ActiveProtocol.NONE, (Host.app as MessVpnApplication).activeProtocol)
        assertEquals(null, service)
        // After the disconnect the connection must fail; runCatching turns the expected exception
        // into a failure result.
        assertTrue("engine stopped", runCatching { Socket("127.0.0.1", socks).close() }.isFailure)
    }
}
