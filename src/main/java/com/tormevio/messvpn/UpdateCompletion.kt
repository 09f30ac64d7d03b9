/*
 * Posts a low-importance "update installed" notification, and opened cancels it. ID serves both as
 * the notification id and as the PendingIntent request code. The tap and the action button both
 * open MainActivity. The text is English only when AppLanguage.selected returns "en", and Russian
 * otherwise.
 */
package com.tormevio.messvpn

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat

internal object UpdateCompletion {
    private const val CHANNEL = "mess-update-complete"
    private const val ID = 0x1801

    fun opened(c: Context) {
        c.getSystemService(NotificationManager::class.java).cancel(ID)
    }

    fun completed(c: Context) {
        // On API 33 and above, nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = c.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose ID already exists is allowed on every call, and it does not
            // reset the user's settings.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Mess VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val english = AppLanguage.selected(c) == "en"
        val content = Intent(c, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent slot for this request code instead of
        // adding a new one.
        val pending = PendingIntent.getActivity(
            c, ID, content, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_mess)
            .setContentTitle(if (english) "Update installed" else "Обновление установлено")
            .setContentText(if (english) "Open Mess VPN" else "Открыть Mess VPN")
            .setContentIntent(pending)
            .addAction(0, if (english) "Open" else "Открыть", pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(ID, notification)
    }
}
