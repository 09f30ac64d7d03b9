/*
 * Checks for app updates against a signed manifest, downloads and verifies the APK, and installs
 * it through a PackageInstaller session. A check runs refresh, which fetches the manifest with an
 * ETag, caches it atomically and parses it; parse verifies the signature and version. download
 * then writes and verifies the file, verifyApk checks its package, version and signers, and
 * install commits a session whose result returns through installResult and, on success, replaced.
 * Background work runs in order on one worker thread, and callbacks are posted to the main looper.
 * Install state lives in the "app_updates" preferences under "session", "install_code",
 * "confirmation", "install_failed" and "reopen".
 */
package com.tormevio.messvpn

import android.app.Activity
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AppUpdates {
    const val MANIFEST = "https://updates.example/vpn/updates/latest.json"
    const val RESULT = "com.tormevio.messvpn.UPDATE_RESULT"

    /**
     * Fifteen minutes (900,000 ms). It is the spacing after a successful check and the upper bound
     * of the window in which check skips work.
     */
    private const val CHECK_INTERVAL = 15 * 60_000L
    /**
     * One thread runs check, download, install and cleanup one after another, so the manifest
     * cache and the APK files are never written by two tasks at once.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "mess-updates").apply { isDaemon = true } }
    /**
     * Guards only check, so that a second check does not queue while one is already running.
     */
    private val busy = AtomicBoolean()
    private val main = Handler(Looper.getMainLooper())

    data class Release(
        val code: Long,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String,
    )

    /**
     * Invoked on the main thread after every install result that matches the stored session.
     */
    var installListener: (() -> Unit)? = null

    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("app_updates", Context.MODE_PRIVATE)

    /**
     * On API 28+ this reads longVersionCode; older releases fall back to the int versionCode.
     */
    fun code(c: Context): Long {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        return if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * AtomicFile keeps a backup during writes, so a reader sees either the old or the new complete
     * manifest.
     */
    private fun cache(c: Context) = AtomicFile(File(c.filesDir, "update-manifest.json"))

    /**
     * Throws on a bad signature, an unknown schema, an out-of-range version or failed field
     * validation, and returns null only when a valid release is not newer than the installed one.
     * Validation runs before the version comparison, so a malformed but old manifest still throws.
     */
    fun parse(c: Context, envelope: String): Release? {
        val wrapper = JSONObject(envelope)
        val payload = UpdateTrust.verify(wrapper.getString("payload"), wrapper.getString("signature"))
        val root = JSONObject(payload)
        require(root.getInt("schema") == 1)
        val item = root.getJSONObject("android")
        val versionCode = item.getLong("versionCode")
        // Limits the code to 1..2147483647 so that it also fits the int versionCode used below API
        // 28.
        require(versionCode in 1L..Int.MAX_VALUE.toLong())
        UpdateTrust.validate(item.getString("url"), "Mess-VPN-Android-$versionCode.apk", item.getLong("size"), item.getString("sha256"))
        if (versionCode <= code(c)) return null
        // The notes come from "notesEn" or "notesRu" according to the selected language, capped at
        // 1200 characters. A missing key yields an empty string.
        return Release(
            code = versionCode,
            url = item.getString("url"),
            size = item.getLong("size"),
            sha256 = item.getString("sha256"),
            notes = item.optString(if (AppLanguage.selected(c) == "en") "notesEn" else "notesRu").take(1200),
        )
    }

    /**
     * Re-parses the cached envelope on each call, so the signature is verified again and the
     * version is compared again. A missing file or any parse failure gives null.
     */
    fun cached(c: Context): Release? = runCatching {
        parse(c, cache(c).openRead().bufferedReader().use { it.readText() })
    }.getOrNull()

    private fun refresh(c: Context): Release? {
        val preferences = prefs(c)
        val body = ByteArrayOutputStream()
        // The stored ETag is only sent while a cached manifest can actually be read.
        val cached = runCatching { cache(c).openRead().close(); true }.getOrDefault(false)
        // The limit is 32 KiB. Without a readable cache an empty ETag is sent, so a 304 can't
        // arrive with nothing to fall back on.
        val response = UpdateHttp.get(MANIFEST, body, 32 * 1024L, if (cached) preferences.getString("etag", "").orEmpty() else "")
        if (response.status == 200) {
            // The result is discarded. Parsing first means a body that fails verification throws
            // before it can replace the cached copy.
            parse(c, body.toString("UTF-8"))
            val storage = cache(c)
            val output = storage.startWrite()
            runCatching {
                output.write(body.toByteArray())
                storage.finishWrite(output)
            }.onFailure {
                // failWrite keeps the previous manifest, and the rethrow lets check count the
                // failure.
                storage.failWrite(output)
                throw it
            }
        } else {
            // Any status other than 200, or a 304 without a cache, throws here.
            require(response.status == 304 && cached)
            parse(c, cache(c).openRead().bufferedReader().use { it.readText() })
        }
        // Success stores the server's new ETag, resets the failure count and pushes the next check
        // 15 minutes ahead.
        preferences.edit()
            .putString("etag", response.etag)
            .putInt("failures", 0)
            .putLong("next_check", System.currentTimeMillis() + CHECK_INTERVAL)
            .apply()
        // Re-reads the cache, so the result is null when the release is not newer.
        return cached(c)
    }

    /**
     * When a check is already running, a normal call gets the cached answer at once. A forced call
     * is queued behind the running task and then re-enters check from the main thread, by which
     * time busy has been cleared.
     */
    fun check(context: Context, force: Boolean = false, done: (Release?) -> Unit = {}) {
        val c = context.applicationContext
        if (!busy.compareAndSet(false, true)) {
            if (force) worker.execute { main.post { check(c, true, done) } } else main.post { done(cached(c)) }
            return
        }
        worker.execute {
            try {
                UpdateApkStore.removeInstalled(c)
                InstallationPresence.report(c)
                val preferences = prefs(c)
                val now = System.currentTimeMillis()
                // Skips only when next_check lies 1 ms to 15 minutes ahead. For example, a
                // deadline 5 minutes away skips, while one in the past, zero or more than 15
                // minutes ahead lets the check run.
                if (!force && preferences.getLong("next_check", 0) - now in 1..CHECK_INTERVAL) return@execute
                refresh(c)
            } catch (_: Exception) {
                val preferences = prefs(c)
                // The failure count is capped at 3 and passed to retryMillis to set the next
                // deadline.
                val failures = (preferences.getInt("failures", 0) + 1).coerceAtMost(3)
                preferences.edit()
                    .putInt("failures", failures)
                    .putLong("next_check", System.currentTimeMillis() + UpdateTrust.retryMillis(failures))
                    .apply()
            } finally {
                // busy is cleared before done is posted, so the callback can start another check.
                busy.set(false)
                main.post { done(cached(c)) }
            }
        }
    }

    /**
     * Gives filesDir/app-updates/update-<code>.apk. A file left under cacheDir with the same name
     * is moved here if the target is absent, and the result of renameTo is not checked.
     */
    fun file(c: Context, release: Release): File {
        val directory = File(c.filesDir, "app-updates").also(File::mkdirs)
        val current = File(directory, "update-${release.code}.apk")
        val legacy = File(File(c.cacheDir, "app-updates"), current.name)
        if (!current.exists() && legacy.exists()) legacy.renameTo(current)
        return current
    }

    /**
     * Rebuilds the release named by install_code from the JSON saved by download, or else from the
     * cached manifest when its code matches. With no install_code the key is -1, which no parsed
     * release can have, so the result is null.
     */
    fun pendingRelease(c: Context): Release? {
        val preferences = prefs(c)
        val code = preferences.getLong("install_code", -1)
        return runCatching {
            val saved = preferences.getString("saved_release_$code", null)
            if (saved == null) cached(c)?.takeIf { it.code == code } else JSONObject(saved).run {
                Release(
                    code = code,
                    url = getString("url"),
                    size = getLong("size"),
                    sha256 = getString("sha256"),
                    notes = optString("notes"),
                )
            }
        }.getOrNull()
    }

    fun download(
        c: Context,
        requested: Release,
        cancelled: AtomicBoolean,
        progress: (Int) -> Unit,
        done: (Result<Release>) -> Unit,
    ) {
        worker.execute {
            val result = runCatching {
                check(!cancelled.get())
                // An already downloaded file that matches the requested size and hash is reused.
                // Otherwise the manifest is refreshed, which may yield a newer release, and no
                // update at all fails the download.
                val fresh = requested.takeIf { runCatching { UpdateTrust.verifyFile(file(c, requested), requested.size, requested.sha256) }.isSuccess }
                    ?: refresh(c)
                    ?: error("No update available")
                check(!cancelled.get())
                val destination = file(c, fresh)
                if (runCatching { UpdateTrust.verifyFile(destination, fresh.size, fresh.sha256) }.isFailure) {
                    // Downloads into a ".part" file and renames it only after verification, so the
                    // final name holds only checked bytes.
                    val temporary = File(destination.parentFile, "${destination.name}.part")
                    try {
                        var lastProgress = 0L
                        FileOutputStream(temporary).use { output ->
                            UpdateHttp.get(
                                fresh.url,
                                output,
                                fresh.size,
                                totalMs = 900_000L,
                                progress = { written ->
                                    val now = SystemClock.elapsedRealtime()
                                    if (now - lastProgress > 200) {
                                        lastProgress = now
                                        // Progress posts are throttled to one every 200 ms. The
                                        // percentage is written*100/size, so 5,000,000 of
                                        // 20,000,000 bytes gives 25.
                                        main.post { progress((written * 100 / fresh.size).toInt()) }
                                    }
                                },
                                cancelled = { cancelled.get() },
                            )
                        }
                        UpdateTrust.verifyFile(temporary, fresh.size, fresh.sha256)
                        // A cancellation or a failed rename throws here.
                        check(!cancelled.get() && temporary.renameTo(destination))
                    } finally {
                        // After a successful rename the .part file no longer exists, so this
                        // delete only cleans up failed attempts.
                        temporary.delete()
                    }
                }
                check(!cancelled.get())
                // The full check runs even for a reused file, since the hash alone says nothing
                // about package or signers.
                verifyApk(c, fresh, destination)
                val saved = JSONObject()
                    .put("url", fresh.url)
                    .put("size", fresh.size)
                    .put("sha256", fresh.sha256)
                    .put("notes", fresh.notes)
                // Written synchronously so that pendingRelease can rebuild this release later. A
                // failed commit fails the download.
                check(prefs(c).edit().putString("saved_release_${fresh.code}", saved.toString()).commit())
                // Storage errors are wrapped in SaveFailure so callers can tell them apart from
                // download or verification failures.
                try { UpdateApkStore.retain(c, fresh, destination) } catch (error: Exception) { throw UpdateApkStore.SaveFailure(error) }
                fresh
            }
            result.onFailure { ConnectionLog.record("update_download_failed", error = it) }
            main.post { done(result) }
        }
    }

    /**
     * Throws unless the size and hash match, the package name matches, the archive's code equals
     * the release code and exceeds the installed one, and the signer sets are equal.
     */
    fun verifyApk(c: Context, release: Release, file: File) {
        UpdateTrust.verifyFile(file, release.size, release.sha256)
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val archive = c.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: error("Invalid APK")
        val installed = c.packageManager.getPackageInfo(c.packageName, flags)
        val archiveCode = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
        require(archive.packageName == c.packageName && archiveCode == release.code && archiveCode > code(c))
        // The update must be signed by exactly the same signers as the installed app.
        val installedSigners = signerHashes(installed).orEmpty().ifEmpty { signatureHashes(c.packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES).signatures) }
        val archiveSigners = signerHashes(archive).orEmpty().ifEmpty { signatureHashes(c.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)?.signatures) }
        // The non-empty check stops two empty signer sets from counting as a match.
        require(!installedSigners.isNullOrEmpty() && installedSigners == archiveSigners)
    }

    /**
     * Base64-encodes each certificate's bytes, and the set comparison ignores order and
     * duplicates.
     */
    private fun signatureHashes(signatures: Array<Signature>?): Set<String>? = signatures?.map {
        Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }?.toSet()

    /**
     * On API 28+ only the current content signers are used, not the signing history.
     */
    private fun signerHashes(info: PackageInfo): Set<String>? {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            info.signatures
        }
        return signatureHashes(signatures)
    }

    /**
     * Below API 26 there is no per-app install permission to check.
     */
    fun allowed(c: Context) = Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()

    /**
     * Returns whether a committed session is still pending. Reaching the target version clears the
     * state, and a missing install_code defaults to Long.MAX_VALUE, so that case never triggers.
     */
    fun activeInstall(c: Context): Boolean {
        val preferences = prefs(c)
        val id = preferences.getInt("session", -1)
        if (id < 0) return false
        val installedCode = code(c)
        val installingCode = preferences.getLong("install_code", Long.MAX_VALUE)
        if (installedCode >= installingCode) {
            preferences.edit().remove("session").remove("confirmation").remove("install_failed").apply()
            return false
        }
        // A failed lookup counts as active, and only a null session info marks the install as
        // failed.
        val active = runCatching { c.packageManager.packageInstaller.getSessionInfo(id) != null }
            .getOrDefault(true)
        if (!active) {
            preferences.edit()
                .remove("session")
                .remove("confirmation")
                .putBoolean("install_failed", true)
                .apply()
        }
        return active
    }

    fun hasConfirmation(c: Context) = prefs(c).contains("confirmation")

    /**
     * Relaunches the installer's confirmation screen, which was stored by installResult through
     * toUri(0), only while the session is still active.
     */
    fun confirmInstall(activity: Activity): Boolean {
        val encoded = prefs(activity).getString("confirmation", null) ?: return false
        if (!activeInstall(activity)) return false
        val intent = Intent.parseUri(encoded, 0).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        return true
    }

    /**
     * Abandons the stored session if this app still owns it, then clears all install state. A
     * session that has already vanished only clears the state.
     */
    fun retryInstall(c: Context) {
        val preferences = prefs(c)
        val id = preferences.getInt("session", -1)
        if (id >= 0) {
            val installer = c.packageManager.packageInstaller
            val sessions = installer.mySessions
            if (sessions.none { it.sessionId == id }) {
                preferences.edit()
                    .remove("session")
                    .remove("confirmation")
                    .remove("install_failed")
                    .remove("install_code")
                    .remove("reopen")
                    .remove("await_permission")
                    .apply()
                return
            }
            installer.abandonSession(id)
        }
        preferences.edit()
            .remove("session")
            .remove("confirmation")
            .remove("install_failed")
            .remove("install_code")
            .remove("reopen")
            .remove("await_permission")
            .apply()
    }

    /**
     * Ignores intents with another action or with a session id that is not the stored one.
     * Negative ids return early, so the -2 default can never match.
     */
    fun installResult(c: Context, intent: Intent) {
        val preferences = prefs(c)
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (intent.action != RESULT || id < 0 || id != preferences.getInt("session", -2)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // When user action is pending, the confirmation intent is saved for confirmInstall.
        // Without one, the install is marked as failed.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            if (confirmation != null) {
                preferences.edit().putString("confirmation", confirmation.toUri(0)).apply()
            } else {
                preferences.edit()
                    .remove("session")
                    .remove("confirmation")
                    .putBoolean("install_failed", true)
                    .apply()
            }
        } else {
            preferences.edit()
                .remove("session")
                .remove("confirmation")
                .putBoolean("install_failed", status != PackageInstaller.STATUS_SUCCESS)
                .apply()
        }
        // Completion runs only when the reported success matches the version that is now
        // installed.
        if (status == PackageInstaller.STATUS_SUCCESS &&
            code(c) == preferences.getLong("install_code", -1)
        ) {
            runCatching { replaced(c) }.onFailure { ConnectionLog.record("update_completion_failed", error = it) }
        }
        main.post { installListener?.invoke() }
    }

    /**
     * Copies the verified APK into a full-install session. On API 31+ user action is required.
     * done receives null on success.
     */
    fun install(c: Context, release: Release, visible: () -> Boolean, done: (Exception?) -> Unit) {
        worker.execute {
            var id = -1
            // A non-Exception Throwable is rethrown on the worker thread instead of being reported
            // through done.
            val failure = runCatching {
                val file = file(c, release)
                verifyApk(c, release, file)
                val installer = c.packageManager.packageInstaller
                val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(c.packageName)
                    setSize(release.size)
                    if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
                // The id is kept outside the block so that a failure after createSession can
                // abandon the session.
                id = installer.createSession(parameters)
                installer.openSession(id).use { session ->
                    session.openWrite("base.apk", 0, release.size).use { output ->
                        file.inputStream().use { it.copyTo(output) }
                        session.fsync(output)
                    }
                    // Whether the UI was visible is sampled before commit and stored as "reopen"
                    // for replaced.
                    val reopen = visible()
                    // The session id and install code are committed synchronously before
                    // session.commit, so the installer result can find them.
                    prefs(c).edit()
                        .putInt("session", id)
                        .putBoolean("reopen", reopen)
                        .putLong("install_code", release.code)
                        .remove("confirmation")
                        .remove("install_failed")
                        .commit()
                    val callback = Intent(c, UpdateResultActivity::class.java).apply {
                        action = RESULT
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    // The PendingIntent is mutable on API 31+ because the installer adds status
                    // extras to it. Using the session id as the request code keeps each session's
                    // intent distinct.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                    session.commit(PendingIntent.getActivity(c, id, callback, flags).intentSender)
                }
            }.exceptionOrNull()?.let { it as? Exception ?: throw it }
            // Abandoning the session after a failure keeps no half-written session behind.
            if (failure != null && id >= 0) runCatching { c.packageManager.packageInstaller.abandonSession(id) }
            main.post { done(failure) }
        }
    }

    /**
     * Schedules a persisted periodic job with id 6144 every 6 hours on any network, unless that
     * job is already pending.
     */
    fun schedule(c: Context) {
        val scheduler = c.getSystemService(JobScheduler::class.java)
        if (scheduler.getPendingJob(6144) != null) return
        val job = JobInfo.Builder(6144, ComponentName(c, UpdateCheckJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(6 * 60 * 60_000L)
            .setPersisted(true)
            .build()
        scheduler.schedule(job)
    }

    /**
     * Finishes an update. The reopen decision is read before the state is cleared, the cleanup is
     * committed synchronously, and the update job is rescheduled.
     */
    fun replaced(c: Context) {
        val preferences = prefs(c)
        val reopen = preferences.getBoolean("reopen", false) &&
            preferences.getLong("install_code", -1) == code(c)
        preferences.edit()
            .remove("session")
            .remove("confirmation")
            .remove("install_failed")
            .remove("await_permission")
            .remove("reopen")
            .remove("install_code")
            .commit()
        schedule(c)
        worker.execute { runCatching { UpdateApkStore.removeInstalled(c) }.onFailure { ConnectionLog.record("update_cleanup_failed", error = it) } }
        val vpn = c.getSharedPreferences("vpn_connection", Context.MODE_PRIVATE)
        // Reconnects the VPN only if it was wanted and the VPN permission is still granted, since
        // prepare returns null then.
        if (vpn.getBoolean("wanted", false) && VpnService.prepare(c) == null) runCatching { XrayVpnService.connect(c) }
        // The completion notice and the main screen are shown only for installs that started while
        // the UI was visible.
        if (reopen) {
            runCatching { UpdateCompletion.completed(c) }.onFailure { ConnectionLog.record("update_notification_failed", error = it) }
            runCatching {
                c.startActivity(
                    Intent(c, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
            }.onFailure { ConnectionLog.record("update_reopen_failed", error = it) }
        }
    }
}
