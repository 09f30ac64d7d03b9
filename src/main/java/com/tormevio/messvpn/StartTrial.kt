/*
 * Suspends while SubscriptionAccess starts a trial for the given activity.
 */
package com.tormevio.messvpn

internal suspend fun startTrial(activity: MainActivity) {
    SubscriptionAccess.startTrial(activity)
}
