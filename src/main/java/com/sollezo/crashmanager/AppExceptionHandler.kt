/*
 * Intercepts uncaught exceptions and, while an activity is started, reports the crash through the
 * reporting handler, finishes that activity and relaunches the events list with extras describing
 * the crash. Lifecycle callbacks registered in init keep the count and current activity that
 * uncaughtException reads. If the relaunched activity fails again with a matching exception, only
 * the system handler runs, so a repeated crash does not restart forever. Each path is wrapped in
 * an action passed to runAndExit, which exits the process after it.
 */
package com.sollezo.crashmanager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.sollezo.MultiEventsApplication
import com.sollezo.main.EventsListActivity
import kotlin.system.exitProcess

internal class AppExceptionHandler(val systemHandler: Thread.UncaughtExceptionHandler, val crashlyticsHandler: Thread.UncaughtExceptionHandler, application: Application) : Thread.UncaughtExceptionHandler {

    /**
     * Incremented on every start and decremented on every stop; once it drops to zero or below, no
     * activity counts as visible and currentActivity is cleared.
     */
    var startedActivityCount = 0
    /**
     * Last started activity. Example: A starts (count 1, current A), B starts (count 2, current
     * B), A stops (count 1, current still B).
     */
    var currentActivity: Activity? = null

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivityCount++
                currentActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedActivityCount <= 0)
                    currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }
        })
    }

    /**
     * Used when no activity is started: the crash is reported and then passed on to the system
     * handler.
     */
    private inner class DelegateToAllHandlersAction(private val thread: Thread, private val throwable: Throwable) : () -> Unit {
        override fun invoke() {
            crashlyticsHandler.uncaughtException(thread, throwable)
            systemHandler.uncaughtException(thread, throwable)
        }
    }

    private inner class DelegateToSystemHandlerAction(private val thread: Thread, private val throwable: Throwable) : () -> Unit {
        override fun invoke() {
            systemHandler.uncaughtException(thread, throwable)
        }
    }

    /**
     * Restart path: reports the crash without calling the system handler, then replaces the
     * crashed activity with a fresh launch built by createRestartIntent.
     */
    private inner class ReportAndRestartAction(private val thread: Thread, private val throwable: Throwable, private val activity: Activity) : () -> Unit {
        override fun invoke() {
            crashlyticsHandler.uncaughtException(thread, throwable)

            activity.finish()
            val intent = createRestartIntent(activity.applicationContext, throwable)
            activity.startActivity(intent)
        }
    }

    private fun isSameCrash(first: Throwable, second: Throwable?): Boolean {
        if (second == null) {
            return false
        }

        // Two crashes match only when class, top stack frame and message are all equal; a null
        // second throwable never matches.
        return first.javaClass == second.javaClass &&
                first.stackTrace[0] == second.stackTrace.getOrNull(0) &&
                first.message == second.message
    }

    private fun runAndExit(action: () -> Unit): Nothing {
        action()
        exitProcess(10)
    }

    private fun createRestartIntent(context: Context, throwable: Throwable): Intent {
        // Requires the application context to be a MultiEventsApplication, otherwise the cast
        // throws.
        fun getLastVisitedMeglink() = (context as MultiEventsApplication).lastVisitedMeglink

        return Intent(context, EventsListActivity::class.java).apply {
            action = "APP_CRASHED_INTENT_ACTION"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION
            putExtra("APP_CRASHED_RESTARTED_EXTRA", true)
            putExtra("APP_CRASHED_MEGLINK_EXTRA", getLastVisitedMeglink())
            // The throwable travels as a Serializable extra so the relaunched activity's intent
            // can be compared in uncaughtException.
            putExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA", throwable)
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        val activity = currentActivity

        if (activity == null) {
            return runAndExit(DelegateToAllHandlersAction(thread, throwable))
        }

        // These extras are present only when the current activity was launched by
        // createRestartIntent; a repeat of the same crash there ends the restart cycle.
        val alreadyRestarted = activity.intent.getBooleanExtra("APP_CRASHED_RESTARTED_EXTRA", false)
        val lastThrowable = activity.intent.getSerializableExtra("APP_CRASHED_LAST_EXCEPTION_EXTRA") as Throwable?

        if (alreadyRestarted && isSameCrash(throwable, lastThrowable)) {
            Log.e("AppExceptionHandler", "The system exception handler will handle the caught exception.")
            return runAndExit(DelegateToSystemHandlerAction(thread, throwable))
        }

        throwable.message?.let {
            Log.e("UncaughtAppException", it)
        }

        return runAndExit(ReportAndRestartAction(thread, throwable, activity))
    }
}
