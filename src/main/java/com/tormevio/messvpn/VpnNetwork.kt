/*
 * Uses the stored application context to return the first network with VPN transport that is
 * validated; it gives null before initialize, when none matches, or on any exception.
 */
package com.tormevio.messvpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Finds the validated VPN network, if there is one. */
object VpnNetwork {
    private var context: Context? = null

    fun initialize(value: Context) { this.context = value.applicationContext }

    fun current(): Network? = runCatching {
        val cm = context?.getSystemService(ConnectivityManager::class.java) ?: return null
        cm.allNetworks.firstOrNull { network ->
            cm.getNetworkCapabilities(network)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        }
    }.getOrNull()
}
