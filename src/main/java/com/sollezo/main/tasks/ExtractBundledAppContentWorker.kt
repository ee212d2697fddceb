/*
 * Deletes the storage root, then extracts the bundled app content and broadcasts a finished or
 * failed event matching the WorkManager result.
 */
package com.sollezo.main.tasks

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollezo.eventsmanager.EventsManager
import com.sollezo.main.eventbus.BroadcastEvent
import com.sollezo.utils.BroadcastUtils
import com.sollezo.utils.FileUtils
import com.sollezo.utils.StorageUtils
import java.io.File

/** Clears the storage and extracts the bundled app content */
class ExtractBundledAppContentWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    private fun clearStorage() {
        val root = File(StorageUtils.getInstance().getStoragePath())
        // A missing root means there is nothing to delete and is not treated as an error.
        if (!root.exists()) return

        FileUtils.deleteRecursive(root)
    }

    override fun doWork(): Result {
        // Clearing runs before extraction, so previously stored content is deleted even when the
        // extraction then fails.
        clearStorage()

        val result = EventsManager.getInstance().extractBundledAppContent()

        return if (result) {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_APP_CONTENT_FINISHED)
            Result.success()
        }
        else {
            BroadcastUtils.sendBroadcastEvent(BroadcastEvent.BroadcastEventAction.EXTRACT_APP_CONTENT_FAILED)
            Result.failure()
        }

    }
}
