/*
 * Checks that the update controller, with no store to answer, ends its info request in an error
 * with no info, and that cancelling sends one status to the callback.
 */
package app.update

import android.os.Looper
import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateControllerTest {
    /**
     * Without a store to ask, the info request ends in an error and gives no info, so no update
     * flow can start; cancelling reports status 20.
     */
    @Test
    fun noStoreGivesNoUpdateInfoAndCancelReportsStatus() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val controller = AppUpdateController()
        val request = controller.createInfoRequest()
        request.start()
        // The request may finish on the main looper, so the loop runs it every 10 ms for up to ten
        // seconds. If it never finishes, the assertion below fails instead of the test hanging.
        val deadline = System.currentTimeMillis() + 10000
        while (!request.isFinished && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(request.isFinished)
        assertEquals("error", request.error?.id)
        assertNull(request.getInfo())

        val statuses = ArrayList<Int>()
        // The callback is set only after the request, so the list holds just what cancel()
        // reports: exactly one status, 20.
        controller.statusCallback = app.appupdate.BaseUpdateController.StatusCallback { statuses.add(it) }
        controller.cancel()
        assertEquals(listOf(20), statuses)
    }
}
