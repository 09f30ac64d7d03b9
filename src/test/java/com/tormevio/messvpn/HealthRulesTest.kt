/*
 * Tests the network checks that need no screen. TunnelHealth picks an IPv4 exit address from
 * response lines, and HealthRequest fetches one over HTTPS. RouteSpeedProbe measures and caches a
 * speed per route key through a SOCKS inbound that LibXray runs. EndpointCache resolves server
 * hosts, with a stored address as fallback. StandIn.start runs before each test. The tests read
 * the cache's shared preferences directly, which fixes its key names: the host followed by
 * .address and .updated.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import org.amnezia.vpn.protocol.xray.libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Exit-address checks, the speed sample and the address cache, through the server and engine stand-ins. */
@RunWith(RobolectricTestRunner::class)
class HealthRulesTest {
    private val context = Host.app
    private val addresses = context.getSharedPreferences("server_addresses", Context.MODE_PRIVATE)

    /** A network on which every name lookup and connection fails. */
    private class Offline : Network(7) {
        // Counts only getAllByName calls, so the test can show when the cache answered without a
        // system lookup.
        var lookups = 0
        override fun getAllByName(host: String): Array<InetAddress> { lookups++; throw UnknownHostException(host) }
        override fun openConnection(url: URL): URLConnection = throw IOException("offline")
    }

    @Before
    fun start() = StandIn.start()

    @Test
    fun exitAddressIsTheFirstIpLineWhenItIsIpv4() {
        // Lines are trimmed and only the first ip= line is used; as the fifth case shows, a bad
        // first ip line gives null even when a later one is valid.
        assertEquals("127.0.0.1", TunnelHealth.exitAddress(listOf("fl=x", " ip=127.0.0.1 ", "ip=10.0.0.1")))
        assertNull(TunnelHealth.exitAddress(listOf("ip=256.1.1.1")))
        assertNull(TunnelHealth.exitAddress(listOf("ip=1.2.3")))
        assertNull(TunnelHealth.exitAddress(listOf("ip=::1")))
        assertNull(TunnelHealth.exitAddress(listOf("ip=1.2.3.x", "ip=1.2.3.4")))
        assertNull(TunnelHealth.exitAddress(listOf("h=1.2.3.4")))
    }

    @Test
    fun healthRequestReadsTheExitOverHttpsOnly() {
        HealthRequest(5_000).use { request ->
            assertEquals("127.0.0.1", request.exitAddress("https://1.1.1.1/cdn-cgi/trace"))
            // transferMillis is set by the fetch and is at least 1 ms.
            assertTrue(request.transferMillis!! >= 1)
        }
        // ipify answers a bare address line.
        HealthRequest(5_000).use { assertEquals("127.0.0.1", it.exitAddress("https://api.ipify.org/")) }
        // Plain http and a URL with user info throw IllegalArgumentException; a path with no
        // usable answer throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { HealthRequest(5_000).use { it.exitAddress("http://1.1.1.1/cdn-cgi/trace") } }
        assertThrows(IllegalArgumentException::class.java) { HealthRequest(5_000).use { it.exitAddress("https://user@1.1.1.1/cdn-cgi/trace") } }
        assertThrows(IllegalStateException::class.java) { HealthRequest(5_000).use { it.exitAddress("https://1.1.1.1/missing") } }
        // A request cancelled beforehand fails as a timeout instead of running.
        assertThrows(SocketTimeoutException::class.java) { HealthRequest(5_000).use { it.cancel(); it.exitAddress("https://1.1.1.1/cdn-cgi/trace") } }
    }

    @Test
    fun speedSampleAndExitThroughTheEngineSocksInbound() {
        // Binding port 0 and closing the socket yields a free port number for the SOCKS inbound.
        val port = ServerSocket(0).use { it.localPort }
        val config = File(context.cacheDir, "engine.json")
        config.writeText("""{"inbounds":[{"protocol":"socks","listen":"127.0.0.1","port":$port,"settings":{}}],"outbounds":[]}""")
        // Any engine from an earlier test is stopped first; a start without error is expected to
        // return null.
        LibXray.stopXray()
        assertNull(LibXray.runXray(context.filesDir.path, config.path, 0))
        try {
            // Clearing the route key first forces measure to connect rather than answer from the
            // cache.
            RouteSpeedProbe.invalidate("net|se")
            val speed = RouteSpeedProbe().use { it.measure("net|se", port, 5_000) }
            assertTrue(speed > 0)
            assertEquals(speed, RouteSpeedProbe.cached("net|se"))
            // A cached score is answered without connecting (no proxy listens on port 1).
            assertEquals(speed, RouteSpeedProbe().use { it.measure("net|se", 1, 5_000) })
            RouteSpeedProbe.invalidate("net|se")
            // After invalidate, cached reports 0 rather than null.
            assertEquals(0L, RouteSpeedProbe.cached("net|se"))
            // A probe closed before measuring throws InterruptedIOException.
            assertThrows(InterruptedIOException::class.java) { RouteSpeedProbe().apply { close() }.measure("net|se", port, 5_000) }
            assertEquals("127.0.0.1", TunnelHealth.socksExit(port))
        } finally {
            LibXray.stopXray()
        }
    }

    /**
     * Writes the two keys EndpointCache reads, with the update time ageMs in the past.
     */
    private fun store(host: String, address: String, ageMs: Long) =
        addresses.edit().putString("$host.address", address).putLong("$host.updated", System.currentTimeMillis() - ageMs).commit()

    @Test
    fun endpointCacheUsesFreshValuesResolvesStaleOnesAndFallsBack() {
        val offline = Offline()
        val network = checkNotNull(context.getSystemService(ConnectivityManager::class.java).activeNetwork)
        store("se.probe.example", "10.0.0.7", 0)
        // A fresh address comes from storage without any lookup on the network.
        assertEquals("10.0.0.7", EndpointCache.resolve(context, offline, "se.probe.example"))
        assertEquals(0, offline.lookups)
        // Older than six hours: looked up again and stored.
        store("se.probe.example", "10.0.0.7", 6 * 3_600_000L + 1_000)
        assertEquals("127.0.0.1", EndpointCache.resolve(context, network, "se.probe.example"))
        assertEquals("127.0.0.1", EndpointCache.cached(context, "se.probe.example"))
        assertTrue(System.currentTimeMillis() - addresses.getLong("se.probe.example.updated", 0) < 60_000)
        // The system resolver fails: DNS-over-HTTPS answers.
        assertEquals("127.0.0.1", EndpointCache.resolve(context, network, "unlisted.example"))
        // Both fail: the stale address of any age, its time unchanged; without one, the error.
        store("gone.example", "10.0.0.8", 86_400_000L)
        val updated = addresses.getLong("gone.example.updated", 0)
        assertEquals("10.0.0.8", EndpointCache.resolve(context, offline, "gone.example"))
        assertEquals(updated, addresses.getLong("gone.example.updated", 0))
        // With no stored address and both lookups failing, resolve throws IOException.
        assertThrows(IOException::class.java) { EndpointCache.resolve(context, offline, "none.example") }
        // An octet of 300 makes the stored address unusable, so cached gives null and resolve,
        // with lookups failing, throws.
        store("bad.example", "10.0.0.300", 0)
        assertNull(EndpointCache.cached(context, "bad.example"))
        assertThrows(IOException::class.java) { EndpointCache.resolve(context, offline, "bad.example") }
        // One counted lookup for each resolve that fell through to the network: gone.example,
        // none.example and bad.example. The DNS-over-HTTPS attempt goes through openConnection,
        // which the counter does not see.
        assertEquals(3, offline.lookups)
        EndpointCache.invalidate(context, "gone.example")
        assertNull(EndpointCache.cached(context, "gone.example"))
    }
}
