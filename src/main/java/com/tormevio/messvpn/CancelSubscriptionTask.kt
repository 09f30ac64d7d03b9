/*
 * Cancels the subscription on the IO dispatcher, then renders the returned summary into the
 * billing views, or shows the failure in the status view.
 */
package com.tormevio.messvpn

import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CancelSubscriptionTask(
    private val activity: MainActivity,
    private val cancel: MaterialButton,
    private val status: TextView,
    private val deviceUsage: MotionTextView,
    private val billingState: MotionTextView,
    private val cancelSpacing: View,
    private val en: Boolean,
) {
    suspend operator fun invoke() {
        try {
            val summary =
                withContext(Dispatchers.IO) { SubscriptionAccess.cancelSubscription(activity) }
            MainActivity.renderBilling(billingState, en, cancel, cancelSpacing, deviceUsage, summary)
        } catch (e: Exception) {
            MainActivity.showAccessError(status, activity, en, e)
        } finally {
            // Runs after success and failure alike, so the cancel button is enabled again
            // whichever way the call ends.
            cancel.isEnabled = true
        }
    }
}
