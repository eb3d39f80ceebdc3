package yo.location.ui.mp.search

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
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
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
class LocationPickerActivityTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Typing in the picker lists the places the server finds; tapping one loads its info and
     * returns its id to the caller, and keeps it among the recent locations.
     */
    @Test
    fun pickerListsTheServersPlacesAndReturnsThePickedOne() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        // The host's start hands its services to every screen; this one is not started.
        AppServices.ongoingNotificationController = OngoingNotificationServiceController()
        val server = YoServerStub()
        server.putLocation("gn:2988507", "Paris", "{}", 48.85, 2.35)
        server.putLocation("gn:4717560", "Paris, Texas, United States",
            """{"id":"4717560","name":"Paris","path":"North America/United States/Texas","latitude":33.66,"longitude":-95.55,"e_time_zone":"-6"}""", 33.66, -95.55)
        server.putLocation("gn:2643743", "London", "{}", 51.5, -0.12)

        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.editor) != null }
        // Set once the model that the screen waits for has started, as the start sets the default.
        YoServer.locationServerUrl = server.getUrl()
        YoServer.instantiate(server.getUrl(), "test")
        activity.findViewById<EditText>(R.id.editor).setText("Par")
        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("gn:4717560", shadowOf(activity).resultIntent.getStringExtra("locationId"))
        val locationManager = YoModel.locationManager
        assertTrue(locationManager.hasRecent("gn:4717560"))
        locationManager.removeRecent("gn:4717560")
        locationManager.apply()
    }

    /**
     * With no speech recognizer on the device the voice button stays hidden, also once typed text
     * is deleted or cleared with the clear button.
     */
    @Test
    fun voiceButtonStaysHiddenWithoutSpeechInput() {
        AppHolder.setApplication(RuntimeEnvironment.getApplication())
        AppServices.ongoingNotificationController = OngoingNotificationServiceController()
        val activity = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        waitFor { activity.findViewById<EditText>(R.id.editor) != null }
        val editor = activity.findViewById<EditText>(R.id.editor)
        val voice = activity.findViewById<View>(R.id.voice_button)
        assertEquals(View.GONE, voice.visibility)

        editor.setText("Pa")
        editor.setText("")
        assertEquals(View.GONE, voice.visibility)

        editor.setText("Pa")
        activity.findViewById<View>(R.id.clear_button).performClick()
        assertEquals(View.GONE, voice.visibility)
    }
}
