/*
 * Drives MainActivity against StandIn's server. A test picks the language, launches the screen,
 * opens the popup menu and taps its rows by their text, then checks toasts, stored preferences,
 * started intents or the requests StandIn logged. setUp starts StandIn before each test, and
 * tearDown stops what Host started and clears Host.activity, so no later test reaches a finished
 * activity. The diagnostics test skips the menu and calls RemoteDiagnostics itself, partly through
 * reflection.
 */
package com.tormevio.messvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The menu (updates, language, links), the presence report and remote diagnostics. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Before fun setUp() {
        StandIn.start()
    }

    @After fun tearDown() {
        Host.stopAll()
        Host.activity = null
    }

    /**
     * The language is chosen before the build so that the activity is created in it. The
     * controller is returned rather than the activity because the language test reads
     * controller.get() again after the screen is recreated.
     */
    private fun launch(language: String): ActivityController<MainActivity> {
        AppLanguage.select(Host.app, language)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.activity = it.get() }
    }

    /** Opens the menu and returns its rows' texts. */
    private fun menu(activity: Activity): List<String> {
        // The click must come first: latestPopupWindow is the newest popup, so reading it earlier
        // would give an older window or none.
        activity.findViewById<View>(R.id.menuButton).performClick()
        return Host.texts(shadowOf(Host.app).latestPopupWindow.contentView)
    }

    private fun tap(text: String) {
        // Rows are taken to be direct TextView children of the latest popup. A child of another
        // type throws ClassCastException, and a text that no row has throws NoSuchElementException
        // from first. Host.step runs before the caller checks what the tap did.
        val rows = shadowOf(Host.app).latestPopupWindow.contentView as ViewGroup
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text.toString() == text }.performClick()
        Host.step()
    }

    /**
     * optString gives an empty string for a request without a path, so such entries never match.
     */
    private fun logged(path: String) = StandIn.requests().filter { it.optString("path") == path }

    @Test fun manualUpdateCheckReachesTheStandInAndSaysItCouldNotCheck() {
        val activity = launch("en").get()
        assertEquals(
            listOf("Check for updates", "Subscription", "Language", "Mess Messenger", "Privacy policy", "support@service.example"),
            menu(activity)
        )
        tap("Check for updates")
        assertTrue(Host.until(20_000) { ShadowToast.getTextOfLatestToast() == "Could not check for updates. Check your connection." })

        // The check that starts with the screen reports this installation to the update host.
        val id = Host.app.getSharedPreferences("app_presence", Context.MODE_PRIVATE).getString("id", null)
        // The id must be exactly 64 lowercase hex characters; a missing id becomes an empty string
        // and fails the match.
        assertTrue(id.orEmpty().matches(Regex("[0-9a-f]{64}")))
        assertTrue(Host.until(10_000) {
            logged("/vpn/api/installations/seen").any { org.json.JSONObject(it.getString("body")).optString("installationId") == id }
        })
        // The manifest arrives; the maker's key refuses the stand-in's signature.
        val manifest = ByteArrayOutputStream()
        // The manifest fetch is capped at 32 * 1024 = 32768 bytes and must answer with status 200.
        assertEquals(200, UpdateHttp.get(AppUpdates.MANIFEST, manifest, 32 * 1024L).status)
        val refused = assertThrows(IOException::class.java) { AppUpdates.parse(Host.app, manifest.toString("UTF-8")) }
        assertEquals("Invalid update signature", refused.message)
    }

    @Test fun languageChoiceRecreatesTheScreenInThatLanguage() {
        val controller = launch("ru")
        // Launched in "ru", both the screen and the first three menu rows must carry the Russian
        // texts.
        assertTrue("Подключить" in Host.texts(controller.get().window.decorView))
        assertEquals(listOf("Проверить обновления", "Подписка", "Язык"), menu(controller.get()).take(3))
        tap("Язык")
        // The language popup lists both choices and marks the current one with a check after two
        // spaces.
        assertEquals(listOf("English", "Русский  ✓"), Host.texts(shadowOf(Host.app).latestPopupWindow.contentView))
        tap("English")
        assertEquals("en", AppLanguage.selected(Host.app))
        val english = controller.get()
        assertTrue(Host.texts(english.window.decorView).toString(), "Connect" in Host.texts(english.window.decorView))

        menu(english)
        tap("Language")
        // With English now current, the Russian row carries no check mark, so its bare text is the
        // one tapped.
        tap("Русский")
        assertEquals("ru", AppLanguage.selected(Host.app))
        assertTrue("Подключить" in Host.texts(controller.get().window.decorView))
    }

    @Test fun diagnosticsReportFollowsThePollOnlyWithADeviceToken() {
        val app = Host.app
        // RemoteDiagnostics starts once per process, but this JVM makes an application per test:
        // the flag is cleared so this test's application is the one that polls. The poll without
        // a record runs here, so no other test application's poll is taken for it.
        val started = RemoteDiagnostics::class.java.getDeclaredField("started").apply { isAccessible = true }.get(null) as AtomicBoolean
        val poll = RemoteDiagnostics::class.java.getDeclaredMethod("poll", Context::class.java).apply { isAccessible = true }
        val before = logged("/vpn/api/diagnostics/poll").size
        val reportsBefore = logged("/vpn/api/diagnostics/report").size
        // Without an access record the poll must send nothing, so the logged poll count stays
        // where it was.
        poll.invoke(RemoteDiagnostics, app)
        assertEquals(before, logged("/vpn/api/diagnostics/poll").size)

        Access.grant(app)
        // Clearing the flag lets start run again for this test's application.
        started.set(false)
        RemoteDiagnostics.start(app)
        // The stand-in answers the poll with a request id; the report that follows carries it and
        // the events the app recorded as it started.
        assertTrue(Host.until(15_000) { logged("/vpn/api/diagnostics/report").size > reportsBefore })
        // Only polls that carried authorization count; the request ids in their answers are the
        // only ones the report may echo.
        val handedOut = logged("/vpn/api/diagnostics/poll").drop(before).filter { it.optBoolean("authorization") }
            .map { JSONObject(it.getString("answer")).getJSONObject("request").getString("id") }
        val report = JSONObject(logged("/vpn/api/diagnostics/report").drop(reportsBefore).first().getString("body"))
        assertTrue(report.toString(), report.getString("requestId") in handedOut)
        val events = report.getJSONArray("events")
        assertTrue(report.toString(), List(events.length()) { events.getJSONObject(it).getString("event") }.contains("app_started"))
    }

    @Test fun linksOpenTheirAddresses() {
        val activity = launch("en").get()
        val expected = listOf(
            Triple("Mess Messenger", Intent.ACTION_VIEW, "https://service.example/messenger/"),
            Triple("Privacy policy", Intent.ACTION_VIEW, "https://service.example/vpn/privacy/"),
            Triple("support@service.example", Intent.ACTION_SENDTO, "mailto:support@service.example"),
        )
        // Drains the intents started during launch, so each nextStartedActivity below returns the
        // one its tap started.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        for ((row, action, address) in expected) {
            // The menu is opened again for every row, because tap reads whichever popup is newest.
            menu(activity)
            tap(row)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(action, intent.action)
            assertEquals(address, intent.dataString)
        }
    }
}
