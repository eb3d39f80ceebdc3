/*
 * Opens the location properties screen for a Paris location that is put into
 * LocationInfoCollection beforehand. The test checks the toolbar title and the number of provider
 * rows. It then renames the location through the dialog and checks the stored name. Last, it
 * presses back and checks the result code and the renamed flag in the result intent.
 */
package yo.location.ui.mp.properties

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import app.state2.AppServices
import core.AppHolder
import network.OngoingNotificationServiceController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.json.JsonHelper
import yo.app.R
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class LocationPropertiesActivityTest {
    /**
     * Polls for up to 15 s, idling the main looper and sleeping 20 ms on each turn; check throws
     * "timed out" once the time is up.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The screen shows the location's name and its two provider rows; renaming it changes the
     * stored name, and back returns the change to the caller.
     */
    @Test
    fun renamingALocationIsStoredAndReturned() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        AppServices.ongoingNotificationController = OngoingNotificationServiceController()
        // Stored under id 2988507, the same id the intent passes as extra_location_id.
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}"""
        ))))
        val intent = Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity::class.java)
            .putExtra("extra_location_id", "2988507")
        val activity = Robolectric.buildActivity(LocationPropertiesActivity::class.java, intent).setup().get()
        // Waits until the toolbar can be found before its title is read.
        waitFor { activity.findViewById<Toolbar>(R.id.toolbar) != null }
        assertEquals("Paris", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(2, activity.findViewById<ListView>(R.id.providers).adapter.count)

        activity.findViewById<android.view.View>(R.id.rename).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("Lutetia")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is idled before the stored name is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Lutetia", LocationInfoCollection.get("2988507").getName())

        // Back must finish the screen with RESULT_OK and extra_location_renamed set to true.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("extra_location_renamed", false))
    }
}
