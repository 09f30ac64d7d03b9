/*
 * Exposes the trial status to MainActivity by delegating to SubscriptionAccess.trialStatus.
 */
package com.tormevio.messvpn

import org.json.JSONObject

internal suspend fun MainActivity.fetchTrialStatus(): JSONObject = SubscriptionAccess.trialStatus(this)
