/*
 * Ranks nodes only by whether their identity equals routes.preferredPaid, read at each comparison,
 * so all other nodes compare as equal.
 */
package com.tormevio.messvpn

import java.util.Comparator

// Nodes matching the preferred paid identity sort first.
class RouteIdentityComparator(private val routes: HotTunnelRoutes) : Comparator<HotTunnelRoutes.Node> {
    override fun compare(
        a: HotTunnelRoutes.Node,
        b: HotTunnelRoutes.Node,
    ): Int = compareValues(
        if (a.identity == routes.preferredPaid) 0 else 1,
        if (b.identity == routes.preferredPaid) 0 else 1,
    )
}
