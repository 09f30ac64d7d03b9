package com.tormevio.messvpn

import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Regex

internal data class HysteriaTransport(
    val host: String,
    val port: Int,
    val serverName: String,
    val auth: String,
    val certificatePin: String,
    val obfsPassword: String? = null
) {
    /**
     * The address comes from the endpoint argument and host is not written; port, serverName, pin
     * and auth come from the record.
     */
    fun outbound(endpoint: String): JSONObject {
        val settings =
            JSONObject()
                .put("version", 2)
                .put("address", endpoint)
                .put("port", port)
        val stream =
            JSONObject()
                .put("network", "hysteria")
                .put("security", "tls")
                .put(
                    "tlsSettings",
                    JSONObject()
                        .put("serverName", serverName)
                        .put("pinnedPeerCertSha256", certificatePin)
                )
                .put("hysteriaSettings", JSONObject().put("version", 2).put("auth", auth))
        // The salamander UDP mask is added only when obfsPassword is set; otherwise the stream has
        // no finalmask entry.
        if (obfsPassword != null) {
            stream.put(
                "finalmask",
                JSONObject()
                    .put(
                        "udp",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("type", "salamander")
                                    .put("settings", JSONObject().put("password", obfsPassword))
                            )
                    )
            )
        }
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", "hysteria")
            .put("settings", settings)
            .put("streamSettings", stream)
    }

    companion object {
        /**
         * A null array yields an empty list, and valid entries keep their source order.
         */
        fun parse(values: JSONArray?): List<HysteriaTransport> {
            val result = mutableListOf<HysteriaTransport>()
            if (values == null) return result
            // Only the first eight positions are read: with ten entries, indices 8 and 9 are
            // ignored even if earlier ones were rejected.
            for (i in 0 until minOf(values.length(), 8)) {
                try {
                    val value = values.getJSONObject(i)
                    if (value.optString("protocol") != "hysteria2") continue
                    val host = text(value, "host")
                    val serverName = text(value, "serverName")
                    val certificatePin = text(value, "certificatePin")
                    val auth = text(value, "auth")
                    val port = value.getInt("port")
                    // Accepts 1 to 253 letters, digits, dots and hyphens, so anything containing a
                    // colon or underscore fails.
                    val hostname = Regex("[A-Za-z0-9.-]{1,253}")
                    require(host.matches(hostname) && serverName.matches(hostname))
                    // The pin must be exactly 64 hex characters; a port such as 0 or 70000 rejects
                    // the entry.
                    require(port in 1..65535 && certificatePin.matches(Regex("[a-fA-F0-9]{64}")))
                    val obfs =
                        if (value.has("obfs")) {
                            require(value.getString("obfs") == "salamander")
                            text(value, "obfsPassword")
                        } else {
                            null
                        }
                    result.add(HysteriaTransport(host, port, serverName, auth, certificatePin, obfs))
                } catch (error: Exception) {
                    // Invalid entries are skipped.
                }
            }
            return result.toList()
        }

        /**
         * getString throws on a missing key, and the checks reject empty values, values over 512
         * characters, and control characters below 0x20 or DEL; parse then skips the entry.
         */
        private fun text(value: JSONObject, name: String): String {
            val result = value.getString(name)
            require(result.isNotEmpty() && result.length <= 512)
            require(result.none { it.code < 0x20 || it.code == 0x7f })
            return result
        }
    }
}
