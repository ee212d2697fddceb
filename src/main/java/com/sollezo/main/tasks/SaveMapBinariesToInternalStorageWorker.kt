/*
 * Saves the map binaries to internal storage in the background, as images when
 * MapUtils.showMapsImages is true and as PDF otherwise.
 */
package com.sollezo.main.tasks

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.sollezo.logging.OnScreenLogging
import com.sollezo.map.MapUtils

class SaveMapBinariesToInternalStorageWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    override fun doWork(): Result {
        val context = applicationContext
        // Any Throwable is caught, logged on screen and turned into a failure result instead of
        // ending the worker with an exception.
        return try {
            val success = if (MapUtils.showMapsImages(context)) {
                MapUtils.writeMapImageBinariesToFile(context, null)
            }
            else {
                MapUtils.writeMapPdfBinariesToFile(context, null)
            }
            OnScreenLogging.logOnScreen("Save map binaries to disk: Finished! -> $success")
            if (success) Result.success() else Result.failure()
        } catch (exc: Throwable) {
            OnScreenLogging.logOnScreen("SaveMapBinariesToInternalStorageWorker: ${exc.message}")
            Result.failure()
        }
    }
}
