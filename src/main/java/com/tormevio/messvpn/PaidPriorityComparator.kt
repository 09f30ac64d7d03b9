/*
 * Wraps another node comparator and, only when it reports a tie, orders the tied nodes by
 * ascending paidPriority.
 */
package com.tormevio.messvpn

import java.util.Comparator

class PaidPriorityComparator(private val delegate: Comparator<HotTunnelRoutes.Node>) : Comparator<HotTunnelRoutes.Node> {
    override fun compare(
        a: HotTunnelRoutes.Node,
        b: HotTunnelRoutes.Node,
    ): Int {
        val base = delegate.compare(a, b)
        if (base != 0) return base
        return compareValues(a.paidPriority, b.paidPriority)
    }
}
