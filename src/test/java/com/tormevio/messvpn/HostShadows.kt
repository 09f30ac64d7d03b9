package com.tormevio.messvpn

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetwork

/** A network as the host gives it: names resolve and connections open through the JVM's own stack. */
@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}

/**
 * The host's side of VpnService.Builder, whose address parsing Robolectric lacks: it records the
 * apps left out and hands back an interface descriptor.
 */
@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    protected fun addDisallowedApplication(packageName: String): VpnService.Builder {
        disallowed += packageName
        return builder
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        disallowedAtEstablish = disallowed.toList()
        disallowed.clear()
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        private val disallowed = mutableListOf<String>()
        /** The apps the last established interface leaves out. */
        @Volatile var disallowedAtEstablish: List<String> = emptyList()
    }
}
