package com.sollezo.crashmanager

import android.app.Application

internal object CrashHandler {
    /**
     * Replaces the default uncaught exception handler with an [AppExceptionHandler] that wraps
     * the previously installed system handler.
     *
     * @param application - Application context needed for registration of Activity lifecycle callbacks.
     */
    fun setupCrashHandler(application: Application) {
        try {
            val systemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Install a no-op handler and read it back as the reporting handler
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
            // The handler read back is the no-op lambda installed just above.
            val fabricExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            // When no handler was installed before, there is nothing to delegate to: the default is
            // cleared again so uncaught exceptions are not swallowed by the no-op handler.
            Thread.setDefaultUncaughtExceptionHandler(systemExceptionHandler?.let { AppExceptionHandler(it, fabricExceptionHandler, application) })
        } catch (e: Exception) {
            // A setup failure is only printed and does not stop startup.
            e.printStackTrace()
        }
    }

}
