/*
 * Runs the bundled events extraction as a WorkManager job, turning its true or false result into
 * success or failure.
 */
package com.sollezo.main.tasks

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollezo.eventsmanager.EventsManager

/** Extracts the bundled events content */
class ExtractBundleEventContentWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        return if (EventsManager.getInstance().extractBundledEventsContent()) Result.success() else Result.failure()
    }
}
