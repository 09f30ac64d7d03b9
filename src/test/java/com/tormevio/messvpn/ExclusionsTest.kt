/*
 * Drives MainActivity's exclusions dialog against two installed launcher apps. Rows are found by
 * their package name as the view tag, toggled by click, and saved or dropped with the dialog's
 * buttons. The first test then connects after Access.grant and compares the packages the VPN
 * builder received as disallowed. The second reopens the dialog to check that only a saved choice
 * persists. Host.step after each button press runs the main looper, so the dialog's work completes
 * before the next check.
 */
package com.tormevio.messvpn

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The exclusions dialog saves the apps that bypass the VPN, and the service leaves them out of the TUN. */
@RunWith(RobolectricTestRunner::class)
class ExclusionsTest {
    private val apps = listOf("org.example.maps", "org.example.notes")
    private lateinit var screen: MainActivity

    @Before
    fun start() {
        StandIn.start()
        Host.internet()
        Host.install(apps)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.activity = screen
    }

    @After
    fun stop() {
        Host.stopAll()
        Host.activity = null
    }

    /** Opens the dialog and waits for its app rows. */
    private fun open(): Dialog {
        screen.findViewById<View>(R.id.exclusionsButton).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Rows exist only once the app list has loaded, so the wait polls for a view tagged with
        // each package name.
        assertTrue(Host.until(10_000) { apps.all { dialog.window!!.decorView.findViewWithTag<View>(it) != null } })
        return dialog
    }

    private fun Dialog.row(name: String) = window!!.decorView.findViewWithTag<View>(name)
    private fun Dialog.texts() = Host.texts(window!!.decorView)
    /**
     * The button is found by its visible text; checkNotNull fails at once when that text is
     * absent.
     */
    private fun Dialog.press(text: String) = checkNotNull(find(window!!.decorView, text)).performClick().also { Host.step() }
    /**
     * Unlike the search in AppStart, this one ignores visibility and content descriptions and
     * returns the TextView itself.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
    private fun count(n: Int) = screen.getString(R.string.exclusions_count, n)

    @Test
    fun savedAppsAreLeftOutOfTheTunnel() {
        Access.grant(Host.app, "se")
        val dialog = open()
        assertTrue(count(0) in dialog.texts())
        apps.forEach { dialog.row(it).performClick() }
        assertTrue(count(2) in dialog.texts())
        // Both toggled rows now show the exclusion_app_direct text.
        assertEquals(2, dialog.texts().count { it == screen.getString(R.string.exclusion_app_direct) })
        dialog.press(screen.getString(R.string.exclusions_save))
        assertTrue(!dialog.isShowing)

        screen.findViewById<View>(R.id.connectButton).performClick()
        val status = screen.findViewById<TextView>(R.id.statusValue)
        assertTrue(Host.until(30_000) { status.text.toString() == screen.getString(R.string.status_connected) })
        // The app's own package is disallowed as well, so the expected list is the two apps plus
        // packageName, compared sorted so order does not matter.
        assertEquals((apps + screen.packageName).sorted(), HostVpnBuilder.disallowedAtEstablish.sorted())
    }

    @Test
    fun aSavedChoiceSurvivesReopeningAndCancelDropsAChange() {
        open().apply {
            row(apps[0]).performClick()
            press(screen.getString(R.string.exclusions_save))
        }
        open().apply {
            assertTrue(count(1) in texts())
            row(apps[1]).performClick()
            assertTrue(count(2) in texts())
            // Cancel discards the second toggle; the third open confirms this by the count of 1
            // and the selection of each row.
            press(screen.getString(R.string.exclusions_cancel))
        }
        open().apply {
            assertTrue(count(1) in texts())
            assertTrue(row(apps[0]).isSelected)
            assertTrue(!row(apps[1]).isSelected)
        }
    }
}
