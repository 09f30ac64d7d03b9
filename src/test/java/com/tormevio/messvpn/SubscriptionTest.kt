package com.tormevio.messvpn

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The subscription dialog, and the rendering and error rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    /**
     * StandIn.start returns at once when its process is already set, so calling it before every
     * test costs nothing after the first.
     */
    @Before fun setUp() {
        StandIn.start()
        // Two tests switch to Russian partway through, and this reset keeps that choice from
        // carrying into the next test.
        AppLanguage.select(Host.app, "en")
    }

    @After fun tearDown() {
        Host.stopAll()
        Host.activity = null
    }

    /**
     * Only create() is called, not setup(), so the activity is never started or resumed; it serves
     * as a Context for the static render tests, while the dialog test needs setup() to click the
     * menu.
     */
    private fun created() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    /**
     * Pre-order depth-first search: the view itself is tested first, then each child subtree in
     * index order, so the first match in layout order wins; a non-group that fails the test gives
     * null.
     */
    private fun View.find(test: (View) -> Boolean): View? =
        if (test(this)) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(test) } }

    /**
     * Compares the whole text exactly, so every lookup by label below depends on English being
     * selected.
     */
    private fun View.withText(text: String) = find { it is TextView && it.text.toString() == text }

    @Test fun keyIsRefusedByTheLicenceServerAndBuyOpensCheckout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.activity = activity
        activity.findViewById<View>(R.id.menuButton).performClick()
        // The menu opens as a popup window, so its item is looked up in Robolectric's latest popup
        // content rather than in the activity's view tree.
        shadowOf(Host.app).latestPopupWindow.contentView.withText("Subscription")!!.performClick()
        val scene = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(Host.until(10_000) { "299 RUB / 30 days · One key for 2 devices" in Host.texts(scene) })
        val status = scene.withText("No active subscription") as TextView

        // An empty key is answered on the spot; activation never starts.
        scene.withText("Activate")!!.performClick()
        // No wait for the network here: one step of Host is enough for the refusal to appear.
        Host.step()
        assertEquals("Enter a subscription key", status.text.toString())
        val installation = File(activity.filesDir, "vpn-installation-id.txt")
        // After a real key this file exists (checked below), so its absence shows the empty key
        // was turned away before that point.
        assertFalse(installation.exists())

        (scene.find { it is SubscriptionKeyField } as SubscriptionKeyField).setText("MESS-0000-0000-TEST")
        scene.withText("Activate")!!.performClick()
        assertTrue(Host.until(10_000) { status.text.toString() == "Subscription key not found. Check the key and try again." })
        assertTrue(installation.exists())
        assertFalse(SubscriptionAccess.active(activity))

        // Drains the activity starts recorded so far, so the next read returns only the one caused
        // by the Buy click.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        scene.withText("Buy subscription")!!.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(SubscriptionAccess.BUY_URL, browser.dataString)
    }

    @Test fun trialShowsOnlyWhileAvailableWithoutKeyAndRechecksWhenItEnds() {
        val activity = created()
        val trial = MaterialButton(activity)
        val spacing = View(activity)
        val key = SubscriptionKeyField(activity, LinearLayout(activity))
        // Ref holders let the test set and read the state renderTrial keeps between calls: the
        // last answer, the job that rechecks at the trial's end, and the busy flag.
        val latest = Ref.ObjectRef<JSONObject?>()
        val endJob = Ref.ObjectRef<Job?>()
        val busy = Ref.BooleanRef()
        fun render(value: JSONObject?) = MainActivity.renderTrial(latest, trial, endJob, busy, key, activity, spacing, true, value)

        render(JSONObject().put("available", true))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(trial.visibility, spacing.visibility))
        assertTrue(trial.isEnabled)
        busy.element = true
        // Re-rendering from latest.element works because renderTrial stored the answer it was
        // given there.
        render(latest.element)
        assertFalse(trial.isEnabled)
        busy.element = false
        key.setText("MESS-KEY")
        render(latest.element)
        // A typed key hides both the button and its spacing, even though the stored answer still
        // says available.
        assertEquals(listOf(View.GONE, View.GONE), listOf(trial.visibility, spacing.visibility))
        key.setText("")
        render(null)
        assertEquals(View.GONE, trial.visibility)

        // An active trial asks again when it ends; the refused answer leaves no trial.
        render(JSONObject().put("active", true).put("expiresAt", System.currentTimeMillis() / 1000 + 1))
        assertNotNull(endJob.element)
        assertTrue(Host.until(10_000) { endJob.element == null })
        assertNull(latest.element)
        assertEquals(View.GONE, trial.visibility)
    }

    @Test fun billingAndDeviceLinesFollowTheSummary() {
        val activity = created()
        val devices = MotionTextView(activity)
        val billing = MotionTextView(activity)
        val cancel = MaterialButton(activity)
        val spacing = View(activity)
        // The boolean picks the language of the line: true gives English, false Russian. Two
        // devices with a limit of 2 give "2 of 2", and a bare deviceCount without a limit gives
        // just the count.
        MainActivity.renderDevices(devices, true, JSONObject().put("devices", JSONArray().put("a").put("b")).put("deviceLimit", 2))
        assertEquals("Devices: 2 of 2", devices.text.toString())
        MainActivity.renderDevices(devices, false, JSONObject().put("deviceCount", 1))
        assertEquals("Устройства: 1", devices.text.toString())

        val renewing = JSONObject().put("recurring", true).put("expiresAt", 1_800_000_000L).put("deviceCount", 1).put("deviceLimit", 2)
        MainActivity.renderBilling(billing, true, cancel, spacing, devices, renewing)
        // The assertion only requires the formatted next-payment date of expiresAt to contain the
        // year 2027.
        assertTrue(billing.text.toString(), billing.text.startsWith("Auto-renewal is on · next payment ") && "2027" in billing.text)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(cancel.visibility, spacing.visibility))
        // renderBilling also rewrites the device line from the same summary: deviceCount 1 and
        // deviceLimit 2.
        assertEquals("Devices: 1 of 2", devices.text.toString())

        MainActivity.renderBilling(billing, false, cancel, spacing, devices, JSONObject().put("expiresAt", 1_800_000_000L))
        assertTrue(billing.text.toString(), billing.text.startsWith("Автопродление отключено · доступ до "))
        assertEquals(listOf(View.GONE, View.GONE), listOf(cancel.visibility, spacing.visibility))
        // An empty summary gives the plain "off" line and leaves the device line as the previous
        // call set it.
        MainActivity.renderBilling(billing, true, cancel, spacing, devices, JSONObject())
        assertEquals("Auto-renewal is off", billing.text.toString())
        assertEquals("Devices: 1 of 2", devices.text.toString())
    }

    @Test fun accessErrorsAreReadableInEnglishAndPassedThroughInRussian() {
        val activity = created()
        val status = TextView(activity)
        val refused = SubscriptionAccess.AccessException("KEY_NOT_FOUND", "Ключ подписки не найден")
        fun message(code: String) = SubscriptionAccess.errorMessage(activity, SubscriptionAccess.AccessException(code, "server text"))

        // In English a known code is mapped to the app's own sentence and shown in UiTheme.red.
        MainActivity.showAccessError(status, activity, true, refused)
        assertEquals("Subscription key not found. Check the key and try again.", status.text.toString())
        assertEquals(UiTheme.red, status.currentTextColor)
        assertEquals("The free trial has already been used on this device.", message("TRIAL_ALREADY_USED"))
        assertEquals("Device access is no longer valid. Activate the subscription key again.", message("INVALID_DEVICE_TOKEN"))
        // An unknown code falls back to the generic English sentence, not to the server text.
        assertEquals("Could not complete the request. Please try again or contact support.", message("SOMETHING_NEW"))
        assertEquals(
            "Cannot reach the server. Check your internet connection or try another network.",
            SubscriptionAccess.errorMessage(activity, IOException("refused"))
        )

        AppLanguage.select(activity, "ru")
        // In Russian the server's own text is shown as is, and the same holds below for an unknown
        // code.
        MainActivity.showAccessError(status, activity, false, refused)
        assertEquals("Ключ подписки не найден", status.text.toString())
        assertEquals("server text", message("SOMETHING_NEW"))
        assertEquals("Нет связи с сервером. Проверьте интернет или попробуйте другую сеть.", SubscriptionAccess.errorMessage(activity, IOException()))
        // An exception that is neither an access refusal nor an IOException gets the unknown_error
        // string.
        assertEquals(activity.getString(R.string.unknown_error), SubscriptionAccess.errorMessage(activity, IllegalStateException()))
    }

    @Test fun statusCountsDaysWithPluralsAndNamesOtherStates() {
        val app = Host.app
        AppLanguage.select(app, "ru")
        // status reads its resources from this localized context, not from the app's current one.
        val ru = AppLanguage.localizedContext(app)
        assertEquals("Подписка не активна", SubscriptionAccess.status(ru))
        Access.grant(app)
        val record = File(app.filesDir, "vpn-access.json")
        // Sets expiresAt to now plus days×86,400 minus 100 seconds. For days = 2 that is 100 s
        // short of two full days, and the text still says 2, so a partial day counts as a whole
        // one. For days = 0 the expiry is 100 s in the past.
        fun left(days: Int, owner: Boolean = false) = record.writeText(
            JSONObject(record.readText()).put("expiresAt", System.currentTimeMillis() / 1000 + days * 86_400L - 100).put("owner", owner).toString()
        )
        // Covers each Russian plural form: 1 and 21 take "день", 2 takes "дня", and 5 and 11 take
        // "дней", with 11 as the teen exception to the ending rule.
        for ((days, text) in listOf(1 to "Осталось 1 день", 2 to "Осталось 2 дня", 5 to "Осталось 5 дней", 11 to "Осталось 11 дней", 21 to "Осталось 21 день")) {
            left(days)
            assertEquals(text, SubscriptionAccess.status(ru))
        }
        left(0)
        assertEquals("Срок подписки истёк", SubscriptionAccess.status(ru))
        left(0, owner = true)
        // With owner set, an already expired date still reads as unlimited, so the owner flag wins
        // over the expiry.
        assertEquals("Бессрочная подписка", SubscriptionAccess.status(ru))

        AppLanguage.select(app, "en")
        val en = AppLanguage.localizedContext(app)
        left(1)
        assertEquals("1 day left", SubscriptionAccess.status(en))
        left(5)
        assertEquals("5 days left", SubscriptionAccess.status(en))
        left(0)
        assertEquals("The subscription has expired", SubscriptionAccess.status(en))
    }
}
