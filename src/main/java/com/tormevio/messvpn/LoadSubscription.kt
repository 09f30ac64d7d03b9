/*
 * Returns subscription JSON from SubscriptionAccess; activateSubscription calls it on
 * Dispatchers.IO.
 */
package com.tormevio.messvpn

internal suspend fun loadSubscription(
    activity: MainActivity,
): org.json.JSONObject =
    SubscriptionAccess.subscription(activity)
