/*
 * Returns subscription JSON from SubscriptionAccess, making the same call as loadSubscription.
 */
package com.tormevio.messvpn

internal suspend fun loadSubscriptionAfterTrial(
    activity: MainActivity,
): org.json.JSONObject =
    SubscriptionAccess.subscription(activity)
