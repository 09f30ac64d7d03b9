/*
 * Holds one VLESS Reality server profile with optional Hysteria and XHTTP alternatives, builds it
 * from the selected server's subscription data, and renders it as a JSON proxy config. load checks
 * the subscription, reads the seven base fields, and parses the same "transports" array three ways
 * to fill the three alternative lists. alternatives() flattens those lists into standalone
 * profiles that each carry at most one transport, and config() turns one such profile into a
 * config with a local SOCKS inbound.
 */
package com.tormevio.messvpn

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Properties

internal data class H1ServerProfile(
    val host: String,
    val port: Int,
    val id: String,
    val serverName: String,
    val publicKey: String,
    val shortId: String,
    val expectedExit: String,
    val transport: HysteriaTransport? = null,
    val transports: List<HysteriaTransport> = emptyList(),
    val xhttp: XhttpTransport? = null,
    val xhttpTransports: List<XhttpTransport> = emptyList(),
    val realityTransports: List<H1ServerProfile> = emptyList(),
    val fingerprint: String = "firefox",
    val lteReserve: Boolean = false,
) {
    fun alternatives(): List<H1ServerProfile> =
        realityTransports + transports.map { transport ->
            copy(
                host = transport.host,
                port = transport.port,
                serverName = transport.serverName,
                transport = transport,
                transports = emptyList(),
                xhttpTransports = emptyList(),
                realityTransports = emptyList(),
            )
        } + xhttpTransports.sortedBy { xhttp -> if (xhttp.host.matches(Regex("""[0-9]+(?:\.[0-9]+){3}"""))) 0 else 1 }.map { xhttp ->
            copy(
                host = xhttp.host,
                port = xhttp.port,
                serverName = xhttp.serverName,
                xhttp = xhttp,
                transports = emptyList(),
                xhttpTransports = emptyList(),
                realityTransports = emptyList(),
            )
        }

    /**
     * endpoint becomes the dialed address instead of host, while port, id and the Reality fields
     * come from this profile; socksPort is the local inbound port.
     */
    fun config(endpoint: String, socksPort: Int): String =
        JSONObject()
            .put("log", JSONObject().put("loglevel", "warning").put("access", "none"))
            .put("inbounds", JSONArray().put(JSONObject().apply {
                // Loopback only, so the SOCKS inbound without auth is reachable only from this
                // device.
                put("listen", "127.0.0.1")
                put("port", socksPort)
                put("protocol", "socks")
                put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                // Sniffing lets routing use the domain seen in HTTP, TLS or QUIC traffic rather
                // than only the raw destination.
                put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))
            }))
            .put("outbounds", JSONArray()
                .put(JSONObject().apply {
                    put("tag", "proxy")
                    put("protocol", "vless")
                    put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().apply {
                        put("address", endpoint)
                        put("port", port)
                        // The user id must be the same one that the Reality entries from load were
                        // checked against.
                        put("users", JSONArray().put(JSONObject().put("id", id).put("encryption", "none").put("flow", "xtls-rprx-vision")))
                    })))
                    put("streamSettings", JSONObject().apply {
                        put("network", "tcp")
                        put("security", "reality")
                        put("realitySettings", JSONObject().apply {
                            put("serverName", serverName)
                            put("fingerprint", fingerprint)
                            put("publicKey", publicKey)
                            put("shortId", shortId)
                        })
                        // Sends this outbound's TCP connection through the outbound tagged
                        // "fragment" defined below.
                        put("sockopt", JSONObject().put("dialerProxy", "fragment"))
                    })
                })
                .put(JSONObject().apply {
                    put("tag", "fragment")
                    put("protocol", "freedom")
                    put("settings", JSONObject().put("fragment", JSONObject().apply {
                        put("packets", "tlshello")
                        // Splits the TLS ClientHello into pieces of 10 to 20 bytes with no delay
                        // between them.
                        put("length", "10-20")
                        put("interval", "0")
                    }))
                    put("streamSettings", JSONObject().put("sockopt", JSONObject().put("tcpNoDelay", true)))
                }))
            .also { root ->
                transport?.let { alternative -> root.put("outbounds", JSONArray().put(alternative.outbound(endpoint))) }
                // When set, an alternative replaces the whole outbounds array with its single
                // outbound, dropping the Reality and fragment outbounds built above. If xhttp and
                // transport are both set, this put runs last, so the XHTTP outbound wins.
                xhttp?.let { alternative -> root.put("outbounds", JSONArray().put(alternative.outbound(endpoint))) }
            }
            .toString()

    companion object {
        @Throws(JSONException::class)
        private fun validHost(value: JSONObject, key: String): String =
            value.getString(key).also { require(it.matches(Regex("[A-Za-z0-9.-]{1,253}"))) }

        // Looks at no more than the first 8 entries, and a null array gives length 0 and an empty
        // list. Each entry runs inside runCatching, so a malformed entry or a failed check drops
        // only that entry. Entries with another protocol return null and are skipped.
        private fun reality(source: JSONArray?, uuid: String, exit: String): List<H1ServerProfile> = buildList {
            (0..<minOf(source?.length() ?: 0, 8)).forEach { index ->
                runCatching {
                    val item = source!!.getJSONObject(index)
                    if (item.optString("protocol") == "vless-reality") {
                        // An entry whose id differs from the main profile's id is rejected.
                        require(item.getString("id") == uuid)
                        val port = item.getInt("port")
                        require(port in 1..65535)
                        val key = item.getString("publicKey")
                        val shortId = item.getString("shortId")
                        val fingerprint = item.getString("fingerprint")
                        require(key.matches(Regex("""[A-Za-z0-9_-]{43}""")))
                        // The short id must be 2 to 16 hex characters; the key must be exactly 43
                        // URL-safe base64 characters.
                        require(shortId.matches(Regex("""[a-fA-F0-9]{2,16}""")))
                        require(fingerprint.matches(Regex("""[A-Za-z0-9_-]{1,40}""")))
                        H1ServerProfile(
                            host = validHost(item, "host"),
                            port = port,
                            id = uuid,
                            serverName = validHost(item, "serverName"),
                            publicKey = key,
                            shortId = shortId,
                            expectedExit = exit,
                            fingerprint = fingerprint,
                            lteReserve = true,
                        )
                    } else {
                        null
                    }
                }.onSuccess { if (it != null) add(it) }
            }
        }

        fun load(
            context: Context,
            server: MessServer = ServerSelection.selected(context),
        ): H1ServerProfile {
            // Checked before any profile is read, so without an active subscription the caller
            // gets the localized prompt as an IllegalStateException.
            if (!SubscriptionAccess.active(context)) {
                error(context.getString(R.string.subscription_enter_key))
            }
            val source = requireNotNull(SubscriptionAccess.profile(context, server.key))
            val secrets = Properties().apply {
                // getString throws JSONException for any missing key, so all seven fields must be
                // present.
                listOf("host", "port", "id", "serverName", "publicKey", "shortId", "expectedExit").forEach { key ->
                    setProperty(key, source.getString(key))
                }
            }
            fun value(key: String) = (secrets.getProperty(key)
                ?: throw IllegalArgumentException(AppLanguage.localizedContext(context).getString(R.string.missing_server_parameter, key)))
                .trim().also { require(it.isNotEmpty()) }
            return H1ServerProfile(
                host = value("host"),
                port = value("port").toInt(),
                id = value("id"),
                serverName = value("serverName"),
                publicKey = value("publicKey"),
                shortId = value("shortId"),
                expectedExit = value("expectedExit"),
                transports = HysteriaTransport.parse(source.optJSONArray("transports")),
                xhttpTransports = XhttpTransport.parse(source.optJSONArray("transports"), value("id")),
                realityTransports = reality(source.optJSONArray("transports"), value("id"), value("expectedExit")),
            )
        }
    }
}
