package yo.activity

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.landscape.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.stub.YoServerStub

/**
 * J06 and J07 from the main screen: its location search lists the server's places; a long press
 * on a row opens that location's properties, a rename there shows in the list, and the row tapped
 * becomes the selected location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class MainLocationSearchTest {
    private val server = YoServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aPlaceFoundOnTheMainScreenIsRenamedAndSelected() {
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("gn:2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}""", 48.85, 2.35)
        server.putLocation("gn:3171457", "Parma",
            """{"id":"3171457","name":"Parma","path":"Europe/Italy","latitude":44.8,"longitude":10.33,"e_time_zone":"1"}""", 44.8, 10.33)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.dock) is MainFragment }
        val main = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment
        main.openLocationSearch(false)
        waitFor { activity.findViewById<EditText>(R.id.editor) != null }
        activity.findViewById<EditText>(R.id.editor).setText("Par")
        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()

        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("gn:3171457", request.getStringExtra("extra_location_id"))
        val properties = Robolectric.buildActivity(LocationPropertiesActivity::class.java, request).setup().get()
        waitFor { properties.findViewById<View>(R.id.rename) != null }
        properties.findViewById<View>(R.id.rename).performClick()
        val rename = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(rename).view as EditText).setText("Nonna's Parma")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        properties.onBackPressed()
        shadowOf(activity).receiveResult(request, shadowOf(properties).resultCode, shadowOf(properties).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        list.layout(0, 0, 1000, 1000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Nonna's Parma", (row as TextView).text.toString())

        row.performClick()
        waitFor { YoModel.locationManager.getSelectedId() == "gn:3171457" }
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(main, activity.supportFragmentManager.findFragmentById(R.id.dock))

        // The home search's "Use current location" selects home again, with no recents entry (a crash report).
        main.openLocationSearch(true)
        waitFor { activity.findViewById<View>(R.id.button)?.isShown == true }
        activity.findViewById<View>(R.id.button).performClick()
        waitFor { YoModel.locationManager.getSelectedId() == "#home" }
        assertTrue(ShadowLog.getLogs().none { "not allowed in recents" in it.msg })
    }
}
