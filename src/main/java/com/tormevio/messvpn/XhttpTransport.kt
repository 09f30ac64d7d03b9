/*
 * Validates VLESS-XHTTP entries from a JSON config array and turns each into an Xray outbound JSON
 * object. parse looks at no more than the first eight array slots, keeps only entries whose
 * protocol is "vless-xhttp", and checks every field with require. Any thrown exception drops just
 * that entry, so one bad entry never fails the whole list. outbound emits a "proxy"-tagged vless
 * outbound with TLS and xhttp stream settings. It takes its connect address from the caller's
 * endpoint argument rather than from host.
 */
package com.tormevio.messvpn

import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** VLESS-XHTTP transport parsed from a JSON config entry. */
internal data class XhttpTransport(
    val host: String,
    val port: Int,
    val id: String,
    val serverName: String,
    val httpHost: String,
    val path: String,
    val mode: String,
    val fingerprint: String,
    val alpn: JSONArray,
    val extra: JSONObject
) {
    /**
     * Port, id and every TLS and xhttp value come from the parsed fields; only the address is
     * supplied per call.
     */
    fun outbound(endpoint: String): JSONObject = JSONObject()
        .put("tag", "proxy")
        .put("protocol", "vless")
        .put(
            "settings",
            JSONObject().put(
                "vnext",
                JSONArray().put(
                    JSONObject()
                        .put("address", endpoint)
                        .put("port", port)
                        .put(
                            "users",
                            JSONArray().put(
                                JSONObject().put("id", id).put("encryption", "none")
                            )
                        )
                )
            )
        )
        .put(
            "streamSettings",
            JSONObject()
                .put("network", "xhttp")
                .put("security", "tls")
                .put(
                    "tlsSettings",
                    JSONObject()
                        .put("serverName", serverName)
                        .put("fingerprint", fingerprint)
                        .put("alpn", alpn)
                )
                .put(
                    "xhttpSettings",
                    JSONObject()
                        .put("host", httpHost)
                        .put("path", path)
                        .put("mode", mode)
                        .put("extra", extra)
                )
        )

    companion object {
        fun parse(values: JSONArray?, expectedId: String): List<XhttpTransport> =
            buildList {
                // A null array gives a count of zero, and an array of 12 items is cut to 8.
                // Non-vless entries still use up those eight slots.
                val count = min(values?.length() ?: 0, 8)
                for (index in 0 until count) {
                    try {
                        // The count is zero when values is null, so this line is only reached with
                        // a non-null array.
                        val item = values!!.getJSONObject(index)
                        if (item.optString("protocol") != "vless-xhttp") continue
                        // The id must equal expectedId exactly; entries for any other id are
                        // dropped.
                        val id = item.text("id").also { require(it == expectedId) }
                        val port = item.getInt("port").also { require(it in 1..65535) }
                        val path = item.text("path").also {
                            // For example, "/xhttp" passes, while "xhttp" or "/a b" fails and
                            // drops the entry.
                            require(it.startsWith('/') && it.none(Char::isWhitespace))
                        }
                        val mode = item.text("mode").also {
                            require(it in setOf("auto", "packet-up", "stream-up", "stream-one"))
                        }
                        val fingerprint = item.text("fingerprint").also {
                            require(it.matches(Regex("[A-Za-z0-9_-]{1,40}")))
                        }
                        // Needs one to three entries, each "h2", "http/1.1" or "h3"; a non-string
                        // element makes getString throw and skips the entry.
                        val alpn = item.getJSONArray("alpn").also { array ->
                            require(array.length() in 1..3)
                            for (position in 0 until array.length()) {
                                require(array.getString(position) in setOf(
                                    "h2",
                                    "http/1.1",
                                    "h3"
                                ))
                            }
                        }
                        // The serialized object may be at most 16,384 characters and must not
                        // contain a downloadSettings key.
                        val extra = item.getJSONObject("extra").also {
                            require(it.toString().length <= 16_384)
                            require(!it.has("downloadSettings"))
                        }
                        add(
                            XhttpTransport(
                                item.host("host"),
                                port,
                                id,
                                item.host("serverName"),
                                item.host("httpHost"),
                                path,
                                mode,
                                fingerprint,
                                alpn,
                                extra
                            )
                        )
                    } catch (e: Exception) {
                        // Invalid entries are skipped.
                    }
                }
            }

        // Throws if the key is missing or not a string. The value must be non-empty, at most 2048
        // characters, and free of characters below space and of DEL.
        private fun JSONObject.text(key: String): String =
            getString(key).also {
                require(it.isNotEmpty() && it.length <= 2048 && it.none { ch -> ch < ' ' || ch == '\u007f' })
            }

        // Adds a 1 to 253 character check allowing only letters, digits, dots and hyphens, so
        // "cdn.example.com" passes but "a_b" or a colon-separated IPv6 literal fails.
        private fun JSONObject.host(key: String): String =
            text(key).also { require(it.matches(Regex("[A-Za-z0-9.-]{1,253}"))) }
    }
}
