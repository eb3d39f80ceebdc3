package yo.tv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.hud.WeatherReportButton
import app.report.ReportWeatherDialog
import app.device.DeviceQuirks
import app.gl.ShadowHeadlessGles
import app.preload.AndroidWindowPreloadTask
import app.core.AppHost
import app.time.DateTimeUtil
import app.timebar.temperature.TimeBarView
import java.io.File
import rs.lib.mp.file.StorageLocations
import yo.lib.mp.model.YoModel
import yo.stub.AppdataServerStub
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import yo.activity.MainActivity
import yo.activity.tap
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.stub.UgcServerStub
import yo.tv.landscapes.TvLandscapeOrganizerActivity

/**
 * Started from the TV launcher, the activity marks the process as a TV and holds the TV host
 * fragment with the TV scene, whose window preloads into its GL view; the test's thread stands in
 * for the GL view's thread (see MainActivityTest). Once the scene has loaded its splash goes and
 * the remote's left key opens the side navigation; a touch on the landscape button opens the TV
 * organizer, which returns its pick (or Back) and closes, and the scene plays again. At home a
 * touch on the report-weather button opens the weather report, and a report sent from it reaches
 * the server. The time bar's track and its marker at 23:59 lie within the bar's view. The main
 * activity then shows the TV scene too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class TvActivityTest {
    @Volatile private var glRunning = true
    @Volatile private var glError: Throwable? = null
    private val ugc = UgcServerStub()
    private val appdata = AppdataServerStub()

    @After
    fun tearDown() {
        glRunning = false
        ugc.close()
        appdata.close()
        System.clearProperty("yo.ugcServerUrl")
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            glError?.let { throw AssertionError("GL thread", it) }
            check(System.currentTimeMillis() < end) { what }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun startsTheHostFragmentWithTheScene() {
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        System.setProperty("yo.ugcServerUrl", ugc.url)
        // Started with home's ocean, its files served, at noon: its first frames draw it without a GL fault.
        System.setProperty("yo.appdataServerUrl", appdata.url)
        appdata.putFolder(File("stubs/yo/stub/appdata"))
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 16, 12, 0))
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor("no model") { loaded }
        val homeInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())!!
        val homeLandscape = homeInfo.getLandscapeId()
        homeInfo.apply { setLandscapeId("com.yowindow.ocean"); apply() }
        val activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val host = { activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as? TvHostFragment }
        fun scene() = host()?.tvFragment
        waitFor("no TV scene") { scene()?.windowHost != null }
        assertTrue(DeviceQuirks.isTv)
        val preload = scene()!!.windowHost.preloadTask as AndroidWindowPreloadTask
        assertTrue(preload.isRunning)
        assertSame(scene()!!.requireView().findViewById(R.id.main_content), preload.surface.parent)

        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        thread(name = "GLThread") {
            try {
                preload.surface.renderer.onSurfaceCreated(gl, object : EGLConfig() {})
                preload.surface.renderer.onSurfaceChanged(gl, 1920, 1080)
                while (glRunning) {
                    preload.surface.renderer.onDrawFrame(gl)
                    Thread.sleep(16)
                }
            } catch (e: Throwable) {
                glError = e
            }
        }
        waitFor("the scene did not load") { scene()!!.requireView().findViewById<View>(R.id.splash_view).visibility == View.GONE }
        // Then home's landscape is as before, and the ocean's files are neither kept nor served.
        homeInfo.apply { setLandscapeId(homeLandscape); apply() }
        listOfNotNull(StorageLocations.cacheDirPath, StorageLocations.externalCacheDirPath).forEach { File(it, "appdata").deleteRecursively() }
        appdata.close()
        waitFor("the left key opened no navigation") {
            preload.surface.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
            host()!!.isNavigationShown
        }

        // A touch on the TV screen's landscape button (placed in the laid-out HUD) opens the TV
        // organizer for its result, which pauses the scene; the landscape picked there comes back.
        fun tvButton(o: DisplayObject): Button2? =
            if (o is Button2 && o.name == "tv-button") o else (o as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { tvButton(it) }
        val win = scene()!!.windowHost
        val button = AtomicReference<Button2>()
        waitFor("no landscape button") { win.glThread.post { button.set(tvButton(win.glView.getScreen()!!)) }; button.get() != null }
        fun visitOrganizer(): ShadowActivity.IntentForResult {
            tap(win.glThread, button.get()) { waitFor("the landscape button took no touch", it) }
            var request: ShadowActivity.IntentForResult? = null
            waitFor("no organizer") { shadowOf(activity).nextStartedActivityForResult?.also { request = it } != null }
            return request!!
        }
        fun playsAgain() = waitFor("the scene stayed paused") { win.nativeWindowCounter == 0 && win.glView.landscapeView.landscapeHost.isPlay }
        val request = visitOrganizer()
        assertFalse(win.glView.getScreen()!!.hud.height.isNaN())
        val organizerController = Robolectric.buildActivity(TvLandscapeOrganizerActivity::class.java, request.intent).setup()
        val organizer = organizerController.get()
        fun find(v: View): View? = if (v is TextView && v.text == "Ocean") v else (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        waitFor("no Ocean") { find(organizer.findViewById(R.id.categories_list)) != null }
        var row = find(organizer.findViewById(R.id.categories_list))!!
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).resultCode)
        assertEquals("com.yowindow.ocean", shadowOf(organizer).resultIntent.getStringExtra("selectedLandscapeId"))
        organizerController.pause().stop().destroy()
        // Its answer applies the pick and resets the scene to home on the GL thread; the scene goes
        // on and shows the landscape.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(organizer).resultIntent)
        val shown = AtomicReference<String>()
        waitFor("the picked landscape did not show") {
            win.glThread.post { shown.set(win.glView.getScreen()?.landscape?.info?.id) }
            shown.get() == "com.yowindow.ocean"
        }
        playsAgain()
        // The reset to home keeps the home that is shown: the pick is not loaded a second time.
        assertTrue(ShadowLog.getLogs().none { "in parallel" in it.msg })
        // Back from the organizer, too, lets the scene play again.
        shadowOf(activity).receiveResult(visitOrganizer().intent, Activity.RESULT_CANCELED, null)
        playsAgain()
        // The wait screen that shows over the load follows its task once.
        assertTrue(ShadowLog.getLogs().none { "listener is already added" in it.msg })
        // A pick for another place that is shown (Paris, with home's ocean) is kept for it; home, shown
        // after the reset, keeps its ocean: the pick's load is cancelled, not left to land on home.
        val paris = "gn:2988507"
        LocationInfoCollection.put(LocationInfo(ServerLocationInfo(JsonHelper.parseObject(
            """{"id":"2988507","name":"Paris","path":"3017382/Paris","latitude":48.85,"longitude":2.35,"e_time_zone":"1"}"""))).apply { setLandscapeId("com.yowindow.ocean") })
        win.glThread.post { win.selectLocation(paris, false) }
        waitFor("Paris is not shown") { win.glThread.post { shown.set(win.glModel.location.id) }; shown.get() == paris }
        shadowOf(activity).receiveResult(visitOrganizer().intent, Activity.RESULT_OK, Intent().putExtra("selectedLandscapeId", "com.yowindow.village"))
        val home = AtomicReference<String>()
        waitFor("home is not shown") {
            win.glThread.post { home.set(win.glView.landscapeView.landscape.info.id.takeIf { win.glModel.location.id == "#home" && win.currentLandscape == null }) }
            home.get() != null
        }
        assertEquals("com.yowindow.ocean", home.get())
        assertEquals("com.yowindow.village", LocationInfoCollection.get(paris).getLandscapeId())
        // The ocean's art has no server here: its failed load, shown, is loaded again without
        // starting its parts' tasks a second time.
        assertTrue(ShadowLog.getLogs().none { "already been started" in it.msg })

        // At home the report-weather button opens the weather report over the TV scene; rain sent
        // from it reaches the server.
        fun findReport(o: DisplayObject): Button2? =
            o as? WeatherReportButton ?: (o as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { findReport(it) }
        val reportButton = AtomicReference<Button2>()
        waitFor("no report button") { win.glThread.post { reportButton.set(findReport(win.glView.getScreen()!!)) }; reportButton.get() != null }
        tap(win.glThread, reportButton.get()) { waitFor("the report button took no touch", it) }
        var report: ReportWeatherDialog? = null
        waitFor("no weather report") { scene()!!.childFragmentManager.fragments.firstNotNullOfOrNull { it as? ReportWeatherDialog }.also { report = it } != null }
        val dialog = report!!.requireDialog().window!!.decorView
        dialog.findViewById<RecyclerView>(R.id.recycler_view).apply { measure(0, 0); layout(0, 0, 1000, 1000) }.getChildAt(0).performClick()
        dialog.findViewById<View>(R.id.button).performClick()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("reportWeather").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor("the report did not reach the server") { ugc.reports.isNotEmpty() }
        assertEquals("rain", ugc.reports.single()["weather"])

        // The time bar's track, which the TV's screen moves inside the bar's view, and
        // its marker at 23:59 lie within the view.
        fun timeBar(o: DisplayObject): TimeBarView? = o as? TimeBarView ?: (o as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { timeBar(it) }
        win.glThread.post { win.glModel.momentModel.moment.apply { setLocalTime(getDayStartLocal() + 86340000L); dispatchChangeIfDirty() } }
        val xs = AtomicReference<List<Float>>()
        waitFor("the marker did not go to 23:59") {
            win.glThread.post {
                val bar = timeBar(win.glView.getScreen()!!)!!
                val track = bar.getTrack()
                fun x(o: DisplayObject, x: Float) = o.localToGlobal(Point3(x, 0f)).x
                xs.set(listOf(x(bar, 0f), x(track, 0f), x(track.getLabels(), 0f), x(track.getLabels(), track.markerSize), x(track, track.width), x(bar, bar.width)))
            }
            xs.get()?.let { 2 * it[3] - it[2] > it[4] } == true
        }
        assertTrue("view, track, marker, their ends: ${xs.get()}", xs.get().zipWithNext().all { (a, b) -> a <= b })

        // On the TV the main activity, too, shows the TV scene.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("no main screen") { main.supportFragmentManager.findFragmentById(R.id.dock) != null }
        assertTrue((main.supportFragmentManager.findFragmentById(R.id.dock) as TvFragment).windowHost.preloadTask!!.isRunning)
    }
}
