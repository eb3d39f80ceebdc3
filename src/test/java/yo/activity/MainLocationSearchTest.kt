package yo.activity

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.landscape.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.time.Duration
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.location.ui.mp.search.LocationPickerActivity
import yo.stub.YoServerStub

/**
 * From the main screen: its location search lists the server's places; a long press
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

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The rows' texts, the list laid out 1000 px square. */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 1000)
        return (0 until list.adapter!!.itemCount).map { (list.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() }
    }

    /** A finger on a row at x (990: its drag handle): held for hold ms (a long press) or not, moved by dx, dy, and lifted. */
    private fun gesture(list: RecyclerView, row: Int, dx: Float, dy: Float, hold: Long = 0, x: Float = 100f) {
        val view = list.findViewHolderForAdapterPosition(row)!!.itemView
        val y = view.top + view.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0)
            .also { list.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN, 0f)
        idle(hold)
        for (i in 1..16) { idle(16); send(MotionEvent.ACTION_MOVE, i / 16f) }
        send(MotionEvent.ACTION_UP, 1f)
        idle(1500)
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
        // Its landscape row opens the organizer for Parma, not for the selected place (home).
        properties.findViewById<View>(R.id.landscape_name).performClick()
        assertEquals("gn:3171457", shadowOf(properties).nextStartedActivityForResult.intent.getStringExtra("locationId"))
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

        // With nothing typed, ⋮ Locations lists home and the recent places. A swipe drops one from
        // the recents and Undo puts it back in its row; a drag's order is there when it opens again.
        main.openLocationSearch(false)
        waitFor { activity.findViewById<RecyclerView>(R.id.suggestion_list)?.adapter?.itemCount ?: 0 > 3 }
        val places = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        val shown = rows(places)
        assertEquals(listOf("Oxford, Home", "Nonna's Parma"), shown.take(2))
        val recents = ArrayList(YoModel.locationManager.recentLocations)
        gesture(places, 2, 850f, 0f)
        assertEquals(shown - shown[2], rows(places))
        assertEquals(recents - recents[1], YoModel.locationManager.recentLocations)
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(shown, rows(places))
        assertEquals(recents, YoModel.locationManager.recentLocations)
        // A long press opens the row's properties and drags nothing; a drag by the handle moves
        // the row and opens nothing, and no drag starts on its own.
        val rowHeight = places.getChildAt(1).top - places.getChildAt(0).top
        idle(500)
        gesture(places, 3, 0f, -2f * rowHeight - 20, 600)
        assertEquals(shown, rows(places))
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(recents[2], shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("extra_location_id"))
        gesture(places, 3, 0f, -2f * rowHeight - 20, x = 990f)
        val moved = listOf(shown[0], shown[3], shown[1], shown[2]) + shown.drop(4)
        assertEquals(moved, rows(places))
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertTrue(ShadowLog.getLogs().none { "Start drag" in it.msg })
        activity.supportFragmentManager.popBackStack()
        main.openLocationSearch(false)
        waitFor { activity.findViewById<RecyclerView>(R.id.suggestion_list) !== places }
        idle(500)
        val reopened = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        assertEquals(moved, rows(reopened))
        // A search that is cleared lists them again.
        activity.findViewById<EditText>(R.id.editor).setText("Par")
        waitFor { reopened.adapter!!.itemCount == 2 }
        activity.findViewById<View>(R.id.clear_button).performClick()
        assertEquals(moved, rows(reopened))
        // With the field empty the ← arrow closes the search, as Back does.
        activity.findViewById<View>(R.id.back_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(main), activity.supportFragmentManager.fragments)

        // The home search's "Use current location" selects home again, with no recents entry (a crash report).
        main.openLocationSearch(true)
        waitFor { activity.findViewById<View>(R.id.button)?.isShown == true }
        activity.findViewById<View>(R.id.button).performClick()
        waitFor { YoModel.locationManager.getSelectedId() == "#home" }
        assertTrue(ShadowLog.getLogs().none { "not allowed in recents" in it.msg })
        // In the picker too: the ← arrow with the field empty closes it.
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
        waitFor { picker.findViewById<View>(R.id.back_button) != null }
        picker.findViewById<View>(R.id.back_button).performClick()
        assertTrue(picker.isFinishing)
    }
}
