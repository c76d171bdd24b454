package com.jalnonia

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

/**
 * Job service that runs the on-device dictionary install.
 */
class DictInstallJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // The job can start in a process where nothing else has run yet, so these are initialised
        // before the install.
        DictInstall.init(applicationContext)
        DictPacks.init(applicationContext)
        ReadingLayer.init(applicationContext)
        Diag.crumb("dict", "install job started")
        // The callback reports the job as finished without rescheduling.
        DictInstall.runForJob { jobFinished(params, false) }
        return true // still working — call jobFinished() when done
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Diag.crumb("dict", "install job stopped by the system" +
            if (Build.VERSION.SDK_INT >= 31) " (reason ${params.stopReason})" else "")
        // Returning true asks the system to reschedule the job after this early stop.
        return true
    }
}
