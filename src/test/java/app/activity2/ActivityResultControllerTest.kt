package app.activity2

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityResultControllerTest {
    @Test
    fun resultIsRoutedToItsRequester() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = ActivityResultController(15)
        val received = ArrayList<ActivityResultController.ActivityResult>()
        controller.resultEvent.add { received += it }

        controller.startFromActivity(activity, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(15, started.requestCode)

        // The host hands every result to the controller, as LocationPickerActivity does.
        assertTrue(controller.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().putExtra("uri", "content://tree")))
        assertTrue(received.single().success)
        assertEquals("content://tree", received.single().data!!.getStringExtra("uri"))

        // A listener registered for another code gets that code's result; resultEvent does not.
        val byCode = ArrayList<ActivityResultController.ActivityResult>()
        controller.registerListener(7) { byCode += it }
        assertTrue(controller.dispatchResult(7, Activity.RESULT_CANCELED, null))
        assertFalse(byCode.single().success)
        assertEquals(1, received.size)

        // A result nobody asked for is left to the caller.
        assertFalse(controller.dispatchResult(99, Activity.RESULT_OK, null))
    }
}
