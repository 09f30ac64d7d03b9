/*
 * Runs AppUpdates.check as a scheduled job. Returning true keeps the job open until the check's
 * callback calls jobFinished.
 */
package com.tormevio.messvpn

import android.app.job.JobParameters
import android.app.job.JobService

class UpdateCheckJob : JobService() {
    private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        AppUpdates.check(this) {
            // Once onStopJob clears active, a late callback no longer calls jobFinished.
            if (active === params) {
                active = null
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        active = null
        return true
    }
}
