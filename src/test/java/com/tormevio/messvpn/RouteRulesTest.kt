/*
 * Exercises route-choice classes as plain JVM code with no Android runner, and passes explicit
 * millisecond times wherever the API takes one instead of reading a clock. JUnit builds a fresh
 * instance for each test, so the shared economy field starts empty every time. The race tests use
 * real threads and sleeps, and they bound elapsed time only loosely.
 */
package com.tormevio.messvpn

import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain JVM rules of route choice: RouteEconomy, RouteProbeRace, ProbeCancellation, ConnectionPulse, UiTheme. */
class RouteRulesTest {
    private val economy = RouteEconomy(listOf("a", "b", "c", "d")) { it == "b" || it == "d" }

    @Test
    fun attemptsTryOrdinaryTwiceThenPaidLastPaidWinnerFirst() {
        val preferred = { node: String -> node == "c" || node == "d" }
        // Preferred c goes ahead of a, and the ordinary pair is tried twice. The paid nodes come
        // last with preferred d first, until b records a success and leads the paid pair instead.
        assertEquals(listOf("c", "a", "c", "a", "d", "b"), economy.attempts(preferred, 0))
        economy.record("b", true, 1, 0)
        assertEquals(listOf("c", "a", "c", "a", "b", "d"), economy.attempts(preferred, 0))
        // After the active node failed, others are tried once, skipping ones failed in the last 30 s.
        economy.record("a", false, 1, 1_000)
        // a failed at 1 000, so at 31 000 it is still skipped and at 31 001 it is back. The
        // failedActive node c is left out, and every other node appears once.
        assertEquals(listOf("b", "d"), economy.attempts({ false }, 31_000, failedActive = "c"))
        assertEquals(listOf("a", "b", "d"), economy.attempts({ false }, 31_001, failedActive = "c"))
    }

    @Test
    fun recoveryNeedsThreeSamplesTwoSecondsApartInOneGeneration() {
        economy.record("a", true, 1, 0)
        economy.record("a", true, 1, 1_000) // closer than 2 s: the same observation
        economy.record("a", true, 1, 2_000)
        // The samples at 0 and 2 000 count as only two, which is too few.
        assertNull(economy.recovered(1, 2_000))
        economy.record("a", true, 1, 4_000)
        // The sample at 4 000 is the third. The recovery holds through 14 000, ten seconds after
        // that sample, and is gone at 14 001. Asking with another generation, or after a failure,
        // gives null.
        assertEquals("a", economy.recovered(1, 14_000))
        assertNull(economy.recovered(1, 14_001))
        assertNull(economy.recovered(2, 5_000))
        economy.record("a", false, 1, 5_000)
        assertNull(economy.recovered(1, 5_000))
    }

    @Test
    fun raceReturnsFirstSuccessAndCancelsTheSlowOnes() {
        val loserCancelled = CountDownLatch(1)
        val started = System.nanoTime()
        // Candidate 1 sleeps until interrupted, 2 succeeds after 100 ms, and 3 throws, which
        // counts as a failed probe. The race must return 2 and set the slow probe's cancellation
        // flag.
        val winner = RouteProbeRace<Int>().first(listOf(1, 2, 3), 10_000) { candidate, cancellation ->
            when (candidate) {
                1 -> try { Thread.sleep(10_000); true } catch (_: InterruptedException) {
                    if (cancellation.cancelled) loserCancelled.countDown(); true
                }
                2 -> { Thread.sleep(100); true }
                else -> error("probe failure counts as false")
            }
        }
        assertEquals(2, winner)
        assertTrue((System.nanoTime() - started) / 1_000_000 < 5_000)
        assertTrue(loserCancelled.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun raceGivesNullOnTimeoutAllFailuresAndClose() {
        val race = RouteProbeRace<Int>()
        var started = System.nanoTime()
        // With a 300 ms limit and no probe finishing, the race returns null after about that long.
        // When all probes fail it returns null without waiting out the limit.
        assertNull(race.first(listOf(1, 2), 300) { _, _ -> Thread.sleep(10_000); true })
        assertTrue((System.nanoTime() - started) / 1_000_000 in 250..5_000)
        started = System.nanoTime()
        assertNull(race.first(listOf(1, 2), 10_000) { candidate, _ -> if (candidate == 1) false else throw IllegalStateException() })
        assertTrue((System.nanoTime() - started) / 1_000_000 < 5_000)

        val entered = CountDownLatch(1)
        val result = arrayOf<Int?>(0)
        val waiter = Thread { result[0] = race.first(listOf(1), 10_000) { _, _ -> entered.countDown(); Thread.sleep(10_000); true } }
        waiter.start()
        assertTrue(entered.await(5, TimeUnit.SECONDS))
        // close wakes a blocked first with null, and every later call returns null without running
        // the probe.
        race.close()
        waiter.join(5_000)
        assertFalse(waiter.isAlive)
        assertNull(result[0])
        val calls = AtomicInteger()
        assertNull(race.first(listOf(1), 10_000) { _, _ -> calls.incrementAndGet(); true })
        assertEquals(0, calls.get())
    }

    @Test
    fun cancellationClosesRegisteredResourcesOnceAndLateOnesAtOnce() {
        val closes = AtomicInteger()
        val kept = Closeable { closes.incrementAndGet() }
        val released = Closeable { closes.addAndGet(100) }
        val cancellation = ProbeCancellation()
        assertTrue(cancellation.register(kept))
        assertTrue(cancellation.register(released))
        // release unregisters released, so its 100 is never added. The double close closes kept
        // only once, and a registration after close is refused and closed at once.
        cancellation.release(released)
        cancellation.close()
        cancellation.close()
        assertEquals(1, closes.get())
        assertFalse(cancellation.register(kept))
        assertEquals(2, closes.get())
    }

    @Test
    fun pulseKeepsPhaseOnRestartAndFinishesTheCycle() {
        val pulse = ConnectionPulse()
        pulse.connecting(true, 0)
        // The scale starts at 1 and reaches its lowest, 0.955, at 850 ms, halfway into a 1 700 ms
        // cycle; at 425 ms it is 0.9775, halfway between the two.
        assertEquals(1f, pulse.scale(0), 0f)
        assertEquals(0.955f, pulse.scale(850), 1e-6f)
        assertEquals(0.9775f, pulse.scale(425), 1e-4f)
        // Stopped at 2000 ms: the cycle started at 1700 ms runs to 3400 ms.
        pulse.connecting(false, 2_000)
        assertEquals(0.955f, pulse.scale(2_550), 1e-6f)
        assertEquals(1f, pulse.scale(3_400), 0f)
        // A restart inside the wind-down keeps the phase; one after it starts a new cycle.
        pulse.connecting(true, 2_550)
        assertEquals(0.955f, pulse.scale(2_550), 1e-6f)
        pulse.connecting(false, 2_600)
        pulse.connecting(true, 5_000)
        // This restart at 5 000 comes after the wind-down ended at 3 400, so a new cycle begins
        // from 5 000.
        assertEquals(1f, pulse.scale(5_000), 0f)
        assertEquals(0.955f, pulse.scale(5_850), 1e-6f)
        // Stopping at the very start ends at once.
        val quick = ConnectionPulse()
        quick.connecting(true, 100)
        quick.connecting(false, 100)
        // 950 ms would fall mid-cycle, yet the scale is already back at 1.
        assertEquals(1f, quick.scale(950), 0f)
    }

    @Test
    fun easingCurves() {
        // ease clamps inputs outside 0..1. bezier takes x first, then the two control points, and
        // the 0.42, 0, 0.58, 1 curve gives 0.5 at 0.5 and stays below the diagonal at 0.25.
        assertEquals(0.5f, UiTheme.ease(0.5f), 0f)
        assertEquals(0.15625f, UiTheme.ease(0.25f), 1e-7f)
        assertEquals(0f, UiTheme.ease(-1f), 0f)
        assertEquals(1f, UiTheme.ease(2f), 0f)
        assertEquals(0.0, UiTheme.bezier(-0.1, 0.42, 0.0, 0.58, 1.0), 0.0)
        assertEquals(1.0, UiTheme.bezier(1.0, 0.42, 0.0, 0.58, 1.0), 0.0)
        assertEquals(0.5, UiTheme.bezier(0.5, 0.42, 0.0, 0.58, 1.0), 1e-6)
        // A curve with control points on the diagonal is linear.
        assertEquals(0.3, UiTheme.bezier(0.3, 0.25, 0.25, 0.75, 0.75), 1e-6)
        assertTrue(UiTheme.bezier(0.25, 0.42, 0.0, 0.58, 1.0) < 0.25)
    }
}
