/*
 * Asks the Play review service for a review flow and, once that request succeeds, launches it on
 * the given activity; both steps run asynchronously through completion listeners that log their
 * outcome.
 */
package app.review

import android.app.Activity
import app.core2.AppContext
import app.core2.logInfo
import com.google.android.play.core.review.ReviewManagerFactory

class ReviewPrompter : ReviewLauncher {
    override fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(AppContext.context)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener {
            logInfo("reviewFlow success=${request.isSuccessful}")
            if (!request.isSuccessful) return@addOnCompleteListener
            // The launch needs the review info the request returned, so it is read only after the
            // success check above.
            val flow = manager.launchReviewFlow(activity, request.result)
            flow.addOnCompleteListener {
                logInfo("AppReview flow complete")
            }
        }
    }
}
