/*
 * Activates a subscription key on Dispatchers.IO, then updates the status text, server list,
 * probes and device usage on the calling context. Any exception from these steps is shown through
 * showAccessError. Whatever the outcome, the finally block clears the in-progress flag, re-enables
 * the activate button and key field, and re-renders the trial button.
 */
package com.tormevio.messvpn

import android.widget.TextView
import android.view.View
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun activateSubscription(
    status: TextView,
    activity: MainActivity,
    accessChangeInProgress: Ref.BooleanRef,
    activate: MaterialButton,
    key: SubscriptionKeyField,
    latestTrial: Ref.ObjectRef<JSONObject?>,
    value: String,
    deviceUsage: MotionTextView,
    en: Boolean,
    trial: MaterialButton,
    trialEndJob: Ref.ObjectRef<Job?>,
    trialSpacing: View,
) {
    try {
        withContext(Dispatchers.IO) {
            SubscriptionAccess.activate(activity, value)
        }
        status.text = SubscriptionAccess.status(activity)
        activity.renderServers()
        activity.refreshProbes()
        // runCatching keeps a failed device-usage load from reaching the outer catch, so the
        // activation result stays on screen.
        runCatching {
            withContext(Dispatchers.IO) {
                loadSubscription(activity)
            }
        }.onSuccess { subscription ->
            MainActivity.renderDevices(deviceUsage, en, subscription)
        }
    } catch (ex: Exception) {
        MainActivity.showAccessError(status, activity, en, ex)
    } finally {
        // The flag is cleared before renderTrial, so renderTrial sees no access change pending.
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
