/*
 * Keeps a user-visible copy of a downloaded update APK and later deletes copies whose version code
 * is at or below the installed one. retain writes to the app's Documents/Mess VPN folder below API
 * 29, or otherwise to MediaStore Downloads/Mess VPN. In the MediaStore case it records each
 * inserted URI in AppUpdates.prefs under apk_uris_<code>. removeInstalled parses those keys and
 * the file names back, so both functions depend on the same naming patterns. Failures in retain
 * propagate to the caller.
 */
package com.tormevio.messvpn

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.security.MessageDigest

internal object UpdateApkStore {
    class SaveFailure(cause: Exception) : IOException("APK save failed", cause)

    @Throws(Exception::class)
    fun retain(c: Context, release: AppUpdates.Release, apk: File) {
        val store = AppUpdates.prefs(c)
        /**
         * This path uses file names directly and writes no prefs record.
         */
        if (Build.VERSION.SDK_INT < 29) {
            val directory = File(requireNotNull(c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)), "Mess VPN")
            directory.mkdirs()
            val file = File(directory, "Mess-VPN-Android-${release.code}.apk")
            // If verifyFile accepts an existing file without throwing, nothing is copied.
            if (runCatching { UpdateTrust.verifyFile(file, release.size, release.sha256) }.isSuccess) return
            // The copy is checked under a .part name and renamed only after it passes. The finally
            // block then removes any leftover .part, whether or not the rename succeeded.
            val staged = File(directory, "${file.name}.part")
            try {
                apk.copyTo(staged, overwrite = true)
                UpdateTrust.verifyFile(staged, release.size, release.sha256)
                check(staged.renameTo(file))
            } finally {
                staged.delete()
            }
            return
        }
        /**
         * Version code 1234 gives apk_uris_1234, which removeInstalled parses back.
         */
        val key = "apk_uris_${release.code}"
        /**
         * This set is the baseline that the catch block restores on failure.
         */
        val old = store.getStringSet(key, emptySet())!!.toSet()
        // An already saved copy with matching size and hash is kept as is
        old.firstOrNull { uri ->
            runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                // Streams the file in 64 KiB chunks into SHA-256 while counting bytes, until read
                // returns -1.
                val length = requireNotNull(c.contentResolver.openInputStream(Uri.parse(uri))).use { input ->
                    val buffer = ByteArray(65_536)
                    var total = 0L
                    var count = input.read(buffer)
                    while (count >= 0) {
                        digest.update(buffer, 0, count)
                        total += count
                        count = input.read(buffer)
                    }
                    total
                }
                // Compares lowercase hex, so release.sha256 must be lowercase to match.
                length == release.size && digest.digest().joinToString("") { "%02x".format(it) } == release.sha256
            }.getOrDefault(false)
        }?.let { return }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Mess-VPN-Android-${release.code}.apk")
            put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Mess VPN")
            // IS_PENDING 1 hides the entry from other apps until it is cleared after the write.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = requireNotNull(c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
        try {
            requireNotNull(c.contentResolver.openOutputStream(uri, "w")).use { output ->
                apk.inputStream().use { it.copyTo(output) }
            }
            // commit writes synchronously. check throws if saving the URI or clearing the pending
            // flag fails, which sends control to the cleanup below.
            check(store.edit().putStringSet(key, old + uri.toString()).commit())
            check(c.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null) == 1)
        } catch (failure: Exception) {
            // Deletes the half-written entry, puts back the previous URI set, then rethrows.
            runCatching { c.contentResolver.delete(uri, null, null) }
            store.edit().putStringSet(key, old).apply()
            throw failure
        }
    }

    fun removeInstalled(c: Context) {
        val code = AppUpdates.code(c)
        // Matches names such as update-57.apk.part, capturing 57. Files whose names do not match
        // are never touched.
        val regex = Regex("""(?:update-|Mess-VPN-Android-)([0-9]+)\.apk(?:\.part)?""")
        val directories = listOf(
            File(c.filesDir, "app-updates"),
            File(c.cacheDir, "app-updates"),
            c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { File(it, "Mess VPN") },
        )
        directories.filterNotNull().forEach {
            it.listFiles()?.forEach { file ->
                val version = regex.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull()
                if (version != null && version <= code) file.delete()
            }
        }
        if (Build.VERSION.SDK_INT < 29) return
        val store = AppUpdates.prefs(c)
        store.all.forEach { (key, value) ->
            val version = key.removePrefix("apk_uris_").toLongOrNull()
            // The startsWith test is needed because removePrefix returns a key without the prefix
            // unchanged, and that key could still parse as a number.
            if (!key.startsWith("apk_uris_") || (version ?: return@forEach) > code) return@forEach
            // Only URIs whose deletion failed are kept for a later attempt
            val retained = (value as? Set<*>)?.filterIsInstance<String>()
                ?.filterNot { uri -> runCatching { c.contentResolver.delete(Uri.parse(uri), null, null) }.isSuccess }
                ?.toSet().orEmpty()
            store.edit().apply { if (retained.isEmpty()) remove(key) else putStringSet(key, retained) }.apply()
        }
    }
}
