/*
 * Fetches the public server status and stores it with the given start time.
 */
package com.tormevio.messvpn

internal suspend fun MainActivity.storeServerStatus(started: Long) {
    PublicServerStatus.store(this, PublicServerStatus.fetch(), started)
}
