package com.tormevio.messvpn

/** Lifecycle states of the Xray tunnel. */
enum class XrayTunnelState { STOPPED, STARTING, RUNNING, ERROR }
