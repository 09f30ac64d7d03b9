/*
 * Checks the diagnostics the app keeps on disk, through its public calls. DiagnosticEvents writes
 * a state file and an event log in the folder it is given. ConnectionLog writes a redacted text
 * log and events under filesDir/diagnostics. TunnelUiState's published state is read back only
 * while a matching service is reported running. VpnStopWatchdog broadcasts STOPPED after a wait
 * unless cancelled. The assertions fix the file formats: tab-separated lines whose first column is
 * an epoch-second time.
 */
package com.tormevio.messvpn

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.net.SocketTimeoutException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock

/** Diagnostic events and state, the redacted connection log, the stored tunnel state and the stop watchdog. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsRulesTest {
    private val context = Host.app
    // Apart from ConnectionLog's folder, where the application's start records app_started.
    private val root = File(context.filesDir, "events")
    /**
     * Epoch seconds, the unit of the first column in the state and event files.
     */
    private fun now() = System.currentTimeMillis() / 1000
    private fun status() = DiagnosticEvents.snapshot(root)["status"]

    @Test
    fun stateFileFollowsTheEvents() {
        DiagnosticEvents.record(root, "connection_attempt", "se", null)
        // The state line is the time, a tab, then the status; an attempt alone gives unknown.
        assertEquals("unknown", File(root, "remote-state.tsv").readText().substringAfter('\t'))
        assertEquals("unknown", status())
        // After healthy, the network_returned event leaves the status at connected.
        DiagnosticEvents.healthy(root, "se")
        DiagnosticEvents.record(root, "network_returned", "se", "NETWORK")
        assertEquals("connected", status())
        DiagnosticEvents.record(root, "health_failed", "se", "HEALTH")
        assertEquals("failed", status())
        DiagnosticEvents.record(root, "disconnected", "se", null)
        assertEquals("disconnected", status())
        // An unknown event name is not logged: the list below has only the four valid events, with
        // an empty last column where the code was null.
        DiagnosticEvents.record(root, "not_an_event", "se", null)
        val events = File(root, "remote-events.tsv").readLines().map { it.substringAfter('\t') }
        assertEquals(listOf("connection_attempt\tse\t", "network_returned\tse\tNETWORK", "health_failed\tse\tHEALTH", "disconnected\tse\t"), events)
        // A state older than 90 s is not reported.
        File(root, "remote-state.tsv").writeText("${now() - 91}\tconnected")
        // 91 s is one past the 90 s limit, so the stored connected status is ignored.
        assertEquals("unknown", status())
    }

    @Test
    fun snapshotKeepsTheNewest128ValidEvents() {
        root.mkdirs()
        val t = now()
        // Of the four lines, the first is 172 801 s old, the third has event hot_switch and the
        // fourth has code BOGUS. Only the retry_wait line survives, so the age limit and the event
        // and code checks each drop one line.
        File(root, "remote-events.previous.tsv").writeText(
            "${t - 172_801}\tconnected\tse\t\n${t - 5}\tretry_wait\tch\tTIMEOUT\n$t\thot_switch\tse\t\n$t\tconnected\tse\tBOGUS\n"
        )
        @Suppress("UNCHECKED_CAST")
        fun events() = DiagnosticEvents.snapshot(root)["events"] as List<Map<String, Any>>
        // Each kept event becomes a map of at, event, node and code, with at as the number read
        // from the file.
        assertEquals(listOf(mapOf("at" to t - 5, "event" to "retry_wait", "node" to "ch", "code" to "TIMEOUT")), events())
        // The node name with a space is kept as an empty node, which the first element of the list
        // below shows.
        DiagnosticEvents.record(root, "connected", "Bad Node", "BOGUS")
        repeat(127) { DiagnosticEvents.record(root, "connected", "n$it", null) }
        val kept = events()
        // One plus 127 new events, with retry_wait, make 129 valid events. The cap of 128 drops
        // the oldest, retry_wait, so the list runs from the Bad Node event through n126.
        assertEquals(128, kept.size)
        assertEquals(listOf("", "n0"), kept.take(2).map { it["node"] })
        assertEquals("n126", kept.last()["node"])
    }

    @Test
    fun connectionLogRedactsSecretsAndPassesServerAndCode() {
        ConnectionLog.initialize(context)
        // The key, uuid, token and URL are masked and the newline becomes a space, while server=de
        // passes through into both the log and the event's node column.
        ConnectionLog.record(
            "connected",
            "server=de; key=MESS-Ab12_c uuid=3f1c2b9a-5d6e-4f70-8a91-b2c3d4e5f607 token=${"x".repeat(32)} at https://a.example/p?q=1\nnext"
        )
        // BAD! gives no node in the events; the exception is appended to the log line as its
        // simple class name and message, and becomes the TIMEOUT code.
        ConnectionLog.record("connection_attempt_failed", "route=x; server=BAD!", SocketTimeoutException("slow"))
        // xserver=ch does not count as server=, so the node stays empty, while health_failed still
        // gets the HEALTH code.
        ConnectionLog.record("health_failed", "xserver=ch")
        val folder = File(context.filesDir, "diagnostics")
        // Each log line begins with a time field up to the first space, which is cut off before
        // comparing.
        val log = File(folder, "vpn.log").readLines().map { it.substringAfter(' ') }
        assertEquals(
            listOf(
                "connected server=de; key=[redacted] uuid=[redacted] token=[redacted] at [url] next",
                "connection_attempt_failed route=x; server=BAD! SocketTimeoutException: slow",
                "health_failed xserver=ch"
            ),
            log
        )
        val events = File(folder, "remote-events.tsv").readLines().map { it.substringAfter('\t') }.filter { !it.startsWith("app_started") }
        assertEquals(listOf("connected\tde\t", "connection_attempt_failed\t\tTIMEOUT", "health_failed\t\tHEALTH"), events)
    }

    /**
     * The entry ActivityManager reports for a started XrayVpnService in the given process,
     * foreground by default.
     */
    private fun service(pid: Int, foreground: Boolean = true) = ActivityManager.RunningServiceInfo().apply {
        service = ComponentName(context, XrayVpnService::class.java)
        this.pid = pid
        this.foreground = foreground
        started = true
    }

    @Test
    fun uiStateIsTrustedOnlyWhileItsServiceRuns() {
        val manager = shadowOf(context.getSystemService(ActivityManager::class.java))
        TunnelUiState.publish(context, XrayTunnelState.STOPPED)
        TunnelUiState.publish(context, XrayTunnelState.RUNNING)
        val since = SystemClock.elapsedRealtime()
        // RUNNING published while no service is reported is read as null.
        assertNull(TunnelUiState.read(context))
        manager.setServices(listOf(service(Process.myPid())))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // Republishing RUNNING 5 s later keeps the earlier since time, so a repeated RUNNING does
        // not restart it; the ERROR below carries 0.
        TunnelUiState.publish(context, XrayTunnelState.RUNNING)
        assertEquals(TunnelUiState.Snapshot(XrayTunnelState.RUNNING, since), TunnelUiState.read(context))
        TunnelUiState.publish(context, XrayTunnelState.ERROR)
        assertEquals(TunnelUiState.Snapshot(XrayTunnelState.ERROR, 0), TunnelUiState.read(context))
        // A background instance in this process and a foreground one in another process both fail
        // the check, so the read is null again.
        manager.setServices(listOf(service(Process.myPid(), foreground = false), service(Process.myPid() + 1)))
        assertNull(TunnelUiState.read(context))
    }

    @Test
    fun stopWatchdogBroadcastsStoppedUnlessCancelled() {
        val states = mutableListOf<String?>()
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { states += intent.getStringExtra("xray_state") }
        }, IntentFilter("com.tormevio.messvpn.action.XRAY_STATE"), Context.RECEIVER_NOT_EXPORTED)
        // Robolectric's SystemClock.sleep returns at once but takes this lock: holding it keeps the
        // watchdog inside its wait until the cancel has happened.
        synchronized(ShadowPausedSystemClock::class.java) {
            VpnStopWatchdog.arm(context)
            VpnStopWatchdog.cancel()
        }
        // Joining the watchdog threads by name ensures the cancelled one has finished before the
        // looper is stepped and the list checked.
        Thread.getAllStackTraces().keys.filter { it.name == "vpn-stop-deadline" }.forEach { it.join(5_000) }
        Host.step()
        assertTrue(states.isEmpty())
        VpnStopWatchdog.arm(context)
        assertTrue(Host.until(5_000) { states.isNotEmpty() })
        assertEquals(listOf<String?>("STOPPED"), states)
        // No second broadcast comes within 200 ms, so one arm gives exactly one STOPPED.
        assertFalse(Host.until(200) { states.size > 1 })
    }
}
