package yo.activity

import android.os.Looper
import app.gl.ShadowHeadlessGles
import app.core.AppHost
import app.landscape.MainFragment
import app.time.DateTimeUtil
import app.preload.AndroidWindowPreloadTask
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.stub.AppdataServerStub
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

/**
 * J02: the launcher starts MainActivity; its main fragment's window preloads the home location's
 * landscape and builds the HUD over it. Robolectric creates no GL surface, so the test's own
 * thread stands in for the GLSurfaceView's GL thread: it calls the renderer as that thread does
 * (surface created, surface changed, then a frame every 16 ms). Then the window opens a landscape
 * whose season art comes from the app's data server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainActivityTest {
    private val server = YoServerStub()
    private val landscapeServer = LandscapeServerStub()
    private val appdataServer = AppdataServerStub()
    @Volatile private var glRunning = true
    @Volatile private var glError: Throwable? = null

    @After
    fun tearDown() {
        glRunning = false
        server.close()
        landscapeServer.close()
        appdataServer.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
        System.clearProperty("yo.appdataServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40000
        while (!condition()) {
            glError?.let { throw AssertionError("GL thread", it) }
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theMainScreenShowsTheHomeLandscapeAndItsTemperature() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapeServer.url)
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val homeId = YoModel.locationManager.resolveHomeId()
        val request = YoModel.locationManager.createWeatherRequest(homeId, "current")
        server.putWeather(request.locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"-3.5"}}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment }
        waitFor { fragment()?.win != null }
        val win = checkNotNull(fragment()?.win)
        val renderer = (win.preloadTask as AndroidWindowPreloadTask).surface.renderer
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        thread(name = "GLThread") {
            try {
                renderer.onSurfaceCreated(gl, object : EGLConfig() {})
                renderer.onSurfaceChanged(gl, 1080, 1920)
                while (glRunning) {
                    renderer.onDrawFrame(gl)
                    Thread.sleep(16)
                }
            } catch (e: Throwable) {
                glError = e
            }
        }
        waitFor { win.preloadTask == null }
        val hud = checkNotNull(win.glView.getScreen())
        assertNotNull(hud.landscape)
        // The home landscape (the village) has loaded its art from the assets.
        assertNull(checkNotNull(hud.landscape.contentTask).error)
        // The window's location and moment live on the GL thread: they are read there.
        val shown = AtomicReference<Pair<String?, Float>>()
        waitFor {
            win.glThread.post { shown.set(win.glModel.location.resolvedId to win.glModel.momentModel.weather.temperature.value) }
            shown.get()?.second == -3.5f
        }
        assertEquals(homeId, shown.get().first)
        // The town's open downloads its season's sprite tree from the app's data server on the GL
        // thread and finishes without an error.
        val task = AtomicReference<OpenLandscapeTask>()
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.town", false)) }
        waitFor { task.get()?.isFinished == true }
        assertNull(task.get().error)
    }
}
