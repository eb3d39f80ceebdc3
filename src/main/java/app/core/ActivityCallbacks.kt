/*
 * Reports activity starts and stops to AppHost as session starts and ends; every other lifecycle
 * callback does nothing.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities as host sessions.
 */
class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        AppHost.getInstance().onSessionStart()
    }

    /**
     * Called with true for each stopped activity; on a switch between activities Android starts
     * the new one before stopping the old one.
     */
    override fun onActivityStopped(activity: Activity) {
        AppHost.getInstance().onSessionEnd(true)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
