package com.sollezo.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * Screen orientation rules: tablets turn freely, phones stay upright except in the document
 * viewer, which the user may turn.
 */
object OrientationUtils {

    /** A device whose smallest side is at least 600 dp. */
    fun isTablet(context: Context?): Boolean {
        return context != null && context.resources.configuration.smallestScreenWidthDp >= 600
    }

    fun isInLandscapeMode(context: Context?): Boolean {
        return context != null && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /** Whether the app's screens may turn to landscape: on tablets. */
    fun isLandscapeEnabled(context: Context?): Boolean {
        return isTablet(context)
    }

    fun configureApplicationOrientation(activity: Activity?) {
        activity ?: return
        activity.requestedOrientation = if (isLandscapeEnabled(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Applies the home screen's orientation and returns it (an ActivityInfo.SCREEN_ORIENTATION_*
     * value).
     */
    fun configureHomeScreenOrientation(activity: Activity?): Int {
        val orientation = if (isLandscapeEnabled(activity)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        activity?.requestedOrientation = orientation
        return orientation
    }

    /** Lets the user turn the screen as they like (used by the document viewer). */
    fun forceUserOrientation(activity: Activity?) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }
}
