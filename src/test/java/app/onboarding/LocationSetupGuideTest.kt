/*
 * An end-to-end Robolectric test of the location setup guide in MainActivity, using
 * HostApplication, xhdpi resources and ShadowHeadlessGles. A YoServerStub is set as yo.serverUrl
 * and returns one place. The test waits for MainFragment's window, then runs the window's renderer
 * on a thread named GLThread until preloading ends. It starts LocationSetupGuide through a
 * StartGuideController and presses the dialog's positive button. It then builds the location
 * picker from the intent started for a result, types a query, picks the single suggestion, and
 * returns the picker's result to the activity. Finally it expects the stub's id to be the selected
 * location.
 */
package app.onboarding

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.gl.ShadowHeadlessGles
import app.landscape.MainFragment
import app.preload.AndroidWindowPreloadTask
import java.lang.reflect.Proxy
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import app.window.GameController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.location.ui.mp.search.LocationPickerActivity
import yo.stub.YoServerStub

/**
 * From the start guide of a new install: its Search button opens the location picker for its
 * result, and the place picked there is selected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class LocationSetupGuideTest {
    private val server = YoServerStub()
    /**
     * Volatile because the GL thread reads it in its loop while tearDown writes it on the test
     * thread. Setting it false stops the draw loop.
     */
    @Volatile private var glRunning = true

    @After
    fun tearDown() {
        glRunning = false
        server.close()
        System.clearProperty("yo.serverUrl")
    }

    /**
     * Polls the condition while idling the main looper, every 20 ms for up to 30 s. It throws
     * "timed out" after that.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun thePlacePickedFromTheGuideIsSelected() {
        System.setProperty("yo.serverUrl", server.url)
        server.putLocation("gn:2643743", "London",
            """{"id":"2643743","name":"London","path":"Europe/United Kingdom","latitude":51.5,"longitude":-0.12,"e_time_zone":"0"}""", 51.5, -0.12)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment)?.win != null }
        val win = (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment).winManager
        // The guides live on the window's view: the test's thread draws as the GL thread does
        // (yo/activity/MainActivityTest.kt) until the window has preloaded.
        val renderer = (win.preloadTask as AndroidWindowPreloadTask).surface.renderer
        // A GL10 in which every call does nothing and returns null.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        thread(name = "GLThread") {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            // Creates and sizes the surface as 1080x1920, then draws a frame about every 16 ms.
            renderer.onSurfaceChanged(gl, 1080, 1920)
            while (glRunning) {
                renderer.onDrawFrame(gl)
                Thread.sleep(16)
            }
        }
        // The window's preloadTask becomes null once preloading has ended.
        waitFor { win.preloadTask == null }
        // A new install is not taken for an old one: the old installs' upgrades have not run.
        assertFalse(GeneralOptions.wereRegionsUpgradedForYoWindow_2_7)
        // The window's game controller, which a guide listens to, is made where the window starts.
        if (runCatching { win.gameController }.isFailure) win.gameController = GameController(win)
        val guides = StartGuideController(win)
        guides.startGuide(LocationSetupGuide(guides))
        // The guide shows an alert dialog. Its positive button opens the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The picker is built from the exact intent the activity started, so its result matches
        // that request.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java, request).setup().get()
        waitFor { picker.findViewById<EditText>(R.id.editor) != null }
        picker.findViewById<EditText>(R.id.editor).setText("Lon")
        val list = picker.findViewById<RecyclerView>(R.id.suggestion_list)
        // The stub holds a single place, so "Lon" gives exactly one suggestion.
        waitFor { (list.adapter?.itemCount ?: 0) == 1 }
        // Laying out the list creates the view holder that is clicked below.
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { picker.isFinishing }
        // Hands the picker's result code and intent back to the activity, then idles so the
        // selection is applied.
        shadowOf(activity).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gn:2643743", YoModel.locationManager.getSelectedId())
    }
}
