/*
 * Activates the trial period. It refreshes the subscription off the main thread, shows the new
 * access status and the device usage, renders a trial state built locally, and tells the user
 * before refreshing the server list and probes. Any exception goes to the access error display.
 * Whatever happens, the finally block clears the shared access-change flag, re-enables the
 * activate button and the key field, and renders the trial again from the trial object held in the
 * shared reference.
 */
package com.tormevio.messvpn

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class TrialActivationTask(
    private val activity: MainActivity,
    private val trial: MaterialButton,
    private val activate: MaterialButton,
    private val key: SubscriptionKeyField,
    private val status: TextView,
    private val deviceUsage: MotionTextView,
    private val latestTrial: Ref.ObjectRef<JSONObject?>,
    private val trialEndJob: Ref.ObjectRef<Job?>,
    private val accessChangeInProgress: Ref.BooleanRef,
    private val trialSpacing: View,
    private val en: Boolean,
) {
    suspend operator fun invoke() {
        try {
            withContext(Dispatchers.IO) { refreshSubscription(activity) }
            status.text = SubscriptionAccess.status(activity)
            // A failed device lookup only skips the device view update.
            val subscription =
                runCatching { withContext(Dispatchers.IO) { loadSubscriptionAfterTrial(activity) } }
            subscription.onSuccess { MainActivity.renderDevices(deviceUsage, en, it) }
            // This state is built locally rather than fetched. It marks the trial as used and
            // active, with the expiry read from the stored access data; optLong gives 0 when that
            // key is absent.
            val localTrial =
                JSONObject()
                    .put("available", false)
                    .put("active", true)
                    .put("expiresAt", SubscriptionAccess.load(activity).optLong("expiresAt"))
            MainActivity.renderTrial(
                latestTrial,
                trial,
                trialEndJob,
                accessChangeInProgress,
                key,
                activity,
                trialSpacing,
                en,
                localTrial,
            )
            activity.showMessage(
                if (en) "Trial period activated for 30 days." else "Активирован пробный период на 30 дней.",
            )
            activity.renderServers()
            activity.refreshProbes()
        } catch (e: Exception) {
            MainActivity.showAccessError(status, activity, en, e)
        } finally {
            // Cleared before the render below, which receives this flag.
            accessChangeInProgress.element = false
            activate.isEnabled = true
            key.isEnabled = true
            MainActivity.renderTrial(
                latestTrial,
                trial,
                trialEndJob,
                accessChangeInProgress,
                key,
                activity,
                trialSpacing,
                en,
                latestTrial.element,
            )
        }
    }
}
