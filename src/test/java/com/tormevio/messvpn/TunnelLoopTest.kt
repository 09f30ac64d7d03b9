package com.tormevio.messvpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.ServerSocket
import org.amnezia.vpn.protocol.xray.libXray.LibXray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The branches XrayVpnService's connection loop rests on: retry with backoff, network loss, hot switch. */
@RunWith(RobolectricTestRunner::class)
class TunnelLoopTest {
    private val states = mutableListOf<XrayTunnelState>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            states += XrayTunnelState.valueOf(intent.getStringExtra("xray_state")!!)
        }
    }

    @Before
    fun start() {
        StandIn.start()
        Host.internet()
        Host.app.registerReceiver(receiver, IntentFilter(XrayVpnService.ACTION_STATE), Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun stop() {
        Host.stopAll()
        LibXray.stopXray()
    }

    @Suppress("UNCHECKED_CAST")
    private fun events() = (DiagnosticEvents.snapshot(RemoteDiagnostics.directory(Host.app))["events"] as List<Map<String, Any>>)
        .map { it["event"] }

    // The worker records "connected" just after it broadcasts RUNNING, so both are waited for.
    private fun running() = Host.until(20_000) { states.lastOrNull() == XrayTunnelState.RUNNING && events().lastOrNull() == "connected" }

    @Test
    fun failedAttemptsRetryAfterGrowingWaits() {
        Access.grant(Host.app, "se")
        // The engine is taken, so an attempt fails to start it; a failed attempt's cleanup frees it.
        val busy = File(Host.app.cacheDir, "busy.json").apply { writeText("""{"inbounds":[]}""") }
        fun takeEngine() = assertNull(LibXray.runXray(Host.app.cacheDir.path, busy.path, 0))
        takeEngine()
        XrayVpnService.connect(Host.app)
        val failures = mutableListOf<Long>()
        assertTrue(Host.until(10_000) {
            val count = events().count { it == "connection_worker_error" }
            if (count > failures.size) {
                failures += System.currentTimeMillis()
                if (count == 1) takeEngine()
            }
            count >= 2
        })
        assertTrue(running())
        // Waits of 1 s, then 2 s (measured by the test's polling, hence the margin).
        assertTrue(failures[1] - failures[0] >= 800)
        assertTrue(System.currentTimeMillis() - failures[1] >= 1_800)
        assertEquals(
            listOf("connection_attempt", "connection_attempt_failed", "connection_worker_error").let { it + it + "connection_attempt" + "connected" },
            events().dropWhile { it != "connection_attempt" }
        )
        assertFalse(XrayTunnelState.ERROR in states)
    }

    @Test
    fun lostNetworkEndsTheAttemptAndTheNextWaitsForOne() {
        Access.grant(Host.app, "se")
        XrayVpnService.connect(Host.app)
        assertTrue(running())
        internet(false)
        // The STARTING broadcast reaches the receiver through the main looper, after the worker's record.
        assertTrue(Host.until(10_000) { "waiting_for_network" in events() && states.last() != XrayTunnelState.RUNNING })
        val since = events().lastIndexOf("connected") + 1
        assertEquals(listOf("physical_network_lost", "connection_attempt", "waiting_for_network"), events().drop(since))
        assertEquals(XrayTunnelState.STARTING, states.last())
        internet(true)
        states.clear()
        assertTrue(running())
        assertTrue("network_returned" in events())
    }

    /** Gives the networks the internet capability or takes it away, and tells the callbacks as the host does. */
    private fun internet(on: Boolean) {
        val manager = Host.app.getSystemService(ConnectivityManager::class.java)
        if (on) Host.internet() else for (network in manager.allNetworks) {
            val capabilities = manager.getNetworkCapabilities(network)!!
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(manager).setNetworkCapabilities(network, capabilities)
        }
        val network = manager.allNetworks.first()
        shadowOf(manager).networkCallbacks.forEach { if (on) it.onAvailable(network) else it.onLost(network) }
    }

    @Test
    fun hotSwitchMovesTheEngineBalancerOnlyToAReadyNodeOfTheCurrentGeneration() {
        Access.grant(Host.app, "se", "de")
        val port = ServerSocket(0).use { it.localPort }
        val routes = checkNotNull(HotTunnelRoutes.create(Host.app, ServerSelection.selected(Host.app), "127.0.0.1", port))
        val config = File(Host.app.cacheDir, "config.json").apply { writeText(routes.config) }
        assertNull(LibXray.runXray(Host.app.cacheDir.path, config.path, 0))
        routes.use {
            val primary = routes.nodes.first()
            val standby = routes.nodes.first { it.server.key == "de" }
            val generation = routes.generation
            // Not probed yet: not ready.
            assertFalse(routes.select(standby, generation))
            // The probe goes through the node's own inbound of the engine to the server stand-in.
            assertTrue(routes.probe(standby))
            assertTrue(routes.select(standby, generation))
            assertEquals(standby.tag, LibXray.balancerTarget(HotTunnelRoutes.BALANCER))
            assertEquals("de", routes.current.key)
            assertTrue(File(RemoteDiagnostics.directory(Host.app), "vpn.log").readText().contains("hot_switch server=de"))
            // A switch decided before the last one is stale.
            assertTrue(routes.probe(primary))
            assertFalse(routes.select(primary, generation))
            assertEquals(standby.tag, LibXray.balancerTarget(HotTunnelRoutes.BALANCER))
            assertTrue(routes.select(primary, routes.generation))
            assertEquals(primary.tag, LibXray.balancerTarget(HotTunnelRoutes.BALANCER))
        }
    }
}
