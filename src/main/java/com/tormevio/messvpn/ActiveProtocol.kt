package com.tormevio.messvpn

/** Protocol of the running tunnel, as the main process last saw it. */
enum class ActiveProtocol { NONE, RELAY }
