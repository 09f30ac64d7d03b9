/*
 * Acts on a package installer result only when its action matches and its session id equals the
 * one saved in the update preferences, then finishes.
 */
package com.tormevio.messvpn

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Receives the package installer's result for the current update session. */
class UpdateResultActivity : AppCompatActivity() {
    /**
     * A recreated activity finishes without handling, so one result is not processed twice.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); if (savedInstanceState == null) handle(intent) else finish() }
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handle(intent) }
    private fun handle(result: Intent) {
        val session = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        if (result.action != AppUpdates.RESULT || session < 0 || session != AppUpdates.prefs(this).getInt("session", -2)) { finish(); return }
        AppUpdates.installResult(this, result)
        // Any exception from confirmInstall is ignored.
        if (result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) runCatching { AppUpdates.confirmInstall(this) }
        finish()
    }
}
