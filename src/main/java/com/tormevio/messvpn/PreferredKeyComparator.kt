/*
 * Chains onto a delegate comparator and consults the preferred server key only when the delegate
 * returns zero.
 */
package com.tormevio.messvpn

import java.util.Comparator

// Tie-break: nodes whose server key matches the preferred key sort first.
class PreferredKeyComparator(
    private val delegate: Comparator<HotTunnelRoutes.Node>,
    private val preferredKey: String?,
) : Comparator<HotTunnelRoutes.Node> {
    override fun compare(
        a: HotTunnelRoutes.Node,
        b: HotTunnelRoutes.Node,
    ): Int {
        val base = delegate.compare(a, b)
        if (base != 0) return base
        // Each flag is true when a node does not match the key; false sorts before true, and a
        // null preferredKey makes both false, so the tie stands.
        val left = preferredKey != null && a.server.key != preferredKey
        val right = preferredKey != null && b.server.key != preferredKey
        return compareValues(left, right)
    }
}
