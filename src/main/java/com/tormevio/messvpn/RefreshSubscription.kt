/*
 * Suspends while SubscriptionAccess refreshes access for the given activity.
 */
package com.tormevio.messvpn

internal suspend fun refreshSubscription(activity: MainActivity) {
    SubscriptionAccess.refresh(activity)
}
