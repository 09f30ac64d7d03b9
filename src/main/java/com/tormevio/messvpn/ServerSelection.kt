/*
 * Builds the server list from the active subscription profile, a stored catalog file or a built-in
 * pair, and remembers which one the user picked. servers turns JSON entries into MessServer
 * values, and available keeps only those the subscription has a profile for. selected reads the
 * stored key back, and select checks the server against available before writing the key
 * atomically.
 */
package com.tormevio.messvpn

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

object ServerSelection {
    /**
     * Fallback used when neither source yields a servers array; it also lends flag and names to
     * catalog entries with a matching key.
     */
    private val initial = listOf(
        MessServer("se", "Швеция", "🇸🇪", "mess-server-se.properties", "Sweden"),
        MessServer("ch", "Швейцария", "🇨🇭", "mess-server-ch.properties", "Switzerland")
    )

    fun servers(context: Context): List<MessServer> {
        val embedded = SubscriptionAccess.load(context)
        val profile = embedded.takeIf { SubscriptionAccess.active(context) }?.optJSONObject("profile")
        
        // Servers from the active profile, else the stored catalog, else the built-in list
        val servers = profile?.optJSONArray("servers") ?: runCatching {
            // Any read or parse failure of the catalog gives null, so a missing file ends in the
            // built-in list.
            JSONObject(File(context.filesDir, "server-catalog.json").readText()).optJSONArray("servers")
        }.getOrNull() ?: return initial
        
        return (0 until servers.length()).mapNotNull { index ->
            val item = servers.optJSONObject(index) ?: return@mapNotNull null
            val key = item.optString("serverId", item.optString("id"))
            // The key becomes part of a file name below. Only 1 to 40 lowercase letters, digits,
            // underscores or hyphens, starting with a letter or digit, are kept; other entries are
            // dropped.
            if (!key.matches(Regex("[a-z0-9][a-z0-9_-]{0,39}"))) return@mapNotNull null
            val code = item.optString("countryCode").uppercase()
            val flag = if (code.matches(Regex("[A-Z]{2}"))) {
                // Each letter is shifted into the Unicode regional indicator range, so "SE"
                // becomes two symbols shown as a flag; any code that is not two letters gets the
                // globe.
                code.map { String(Character.toChars(127397 + it.code)) }.joinToString("")
            } else {
                "🌐"
            }
            val base = initial.firstOrNull { it.key == key }
            MessServer(
                key = key,
                name = item.optString("label", item.optString("name", base?.name ?: key)),
                flag = base?.flag?.takeIf { code.isBlank() } ?: flag,
                "mess-server-$key.properties",
                nameEn = item.optString("nameEn", base?.nameEn ?: item.optString("label", item.optString("name", base?.name ?: key)))
            )
        }
    }

    fun available(context: Context): List<MessServer> {
        return servers(context).filter { SubscriptionAccess.profile(context, it.key) != null }
    }

    private fun storage(context: Context): AtomicFile = AtomicFile(File(context.filesDir, "selected-server.txt"))

    fun selected(context: Context): MessServer {
        val key = try {
            storage(context).openRead().bufferedReader().use { it.readText().trim() }
        } catch (e: FileNotFoundException) {
            "se"
        }
        // A missing file means "se". A stored key that is no longer available falls back to the
        // first listed server, then to the first built-in one.
        return available(context).firstOrNull { it.key == key } ?: servers(context).firstOrNull() ?: initial.first()
    }

    fun select(context: Context, server: MessServer) {
        // Throws IllegalArgumentException for a server without a subscription profile.
        require(server in available(context))
        val storage = storage(context)
        val output = storage.startWrite()
        // On a failed write the partial file is discarded, so the previous selection stays, and
        // the error is rethrown.
        runCatching {
            output.write(server.key.toByteArray(Charsets.UTF_8))
            storage.finishWrite(output)
        }.onFailure {
            storage.failWrite(output)
            throw it
        }
    }
}
