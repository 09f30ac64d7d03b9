/*
 * Builds the alphabetical list of launchable apps, other than this one, that the user can exclude.
 */
package com.tormevio.messvpn

import android.content.Intent

internal suspend fun MainActivity.loadApps(): List<ExcludableApp> {
    return packageManager
        .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.applicationInfo }
        .filterNot { it.packageName == packageName }
        .distinctBy { it.packageName }
        .map {
            ExcludableApp(
                it.packageName,
                packageManager.getApplicationLabel(it).toString(),
                packageManager.getApplicationIcon(it)
            )
        }
        .sortedBy { it.label.lowercase() }
}
