/*
 * Returns true only for the RUNNING and ERROR tunnel states.
 */
package com.tormevio.messvpn

internal class XrayStartStateCheck {
    suspend operator fun invoke(state: XrayTunnelState): Boolean =
        state == XrayTunnelState.RUNNING || state == XrayTunnelState.ERROR
}
