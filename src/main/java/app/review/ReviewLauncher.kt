package app.review

import android.app.Activity

/**
 * Asks the store to show its review prompt over the activity.
 */
interface ReviewLauncher {
    fun requestReview(activity: Activity)
}
