/*
 * Refreshes the server directory through SubscriptionAccess, passing this activity.
 */
package com.tormevio.messvpn

internal suspend fun MainActivity.updateServerDirectory() {
    SubscriptionAccess.updateServerDirectory(this)
}
