package app.review

import android.app.Activity
import android.os.Looper
import app.core2.AppContext
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReviewPrompterTest {
    /**
     * Without the Play Store the review request fails, and the prompter then launches no review
     * flow (reading the failed request's result would throw).
     */
    @Test
    fun failedReviewRequestLaunchesNothing() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ReviewPrompter().requestReview(activity)
        // A second request through the same library shows when the first one has been answered.
        val probe = ReviewManagerFactory.create(activity).requestReviewFlow()
        val deadline = System.currentTimeMillis() + 10000
        while (!probe.isComplete && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(probe.isSuccessful)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
