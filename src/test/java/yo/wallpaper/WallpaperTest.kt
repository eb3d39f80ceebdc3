package yo.wallpaper

import android.graphics.PixelFormat
import android.os.Looper
import app.core.AppHost
import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import yo.host.HostApplication
import rs.lib.mp.time.Moment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest
import yo.stub.YoServerStub

/**
 * The system starts the live wallpaper (engine created, surface created and sized, visible);
 * the test's own thread stands in for the GL thread, as in MainActivityTest. The engine opens the
 * home location and its model shows home's weather from the server; it follows a new landscape
 * for home and a widget's switch to another place; hidden it pauses its GL thread, shown it
 * resumes it; destroyed, it tears down, also before its scene finished.
 */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class WallpaperTest {
    private val server = YoServerStub()
    @Volatile private var glRunning = true
    @Volatile private var glError: Throwable? = null
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

    @After
    fun tearDown() {
        glRunning = false
        server.close()
        System.clearProperty("yo.serverUrl")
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
    fun theEngineShowsHomesWeatherAndFollowsItsLifecycle() {
        System.setProperty("yo.serverUrl", server.url)
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val homeId = YoModel.locationManager.resolveHomeId()
        val request = YoModel.locationManager.createWeatherRequest(homeId, "current")
        server.putWeather(request.locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"-3.5"}}""")

        val service = Robolectric.setupService(Wallpaper::class.java)
        val engine = service.onCreateEngine() as Wallpaper.Engine
        // The system attaches the engine (not a preview) before onCreate; Robolectric's
        // WallpaperManager cannot, so the attached wrapper is made bare.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", unsafe.javaClass.getMethod("allocateInstance", Class::class.java)
            .invoke(unsafe, Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")))
        val holder = engine.surfaceHolder
        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920)
        engine.onVisibilityChanged(true)
        val renderer = engine.view.renderer
        val glThread = thread(name = "GLThread") {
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
        waitFor { Wallpaper.Engine.isWeatherStarted(engine) }
        // The model lives on the GL thread: it is read there.
        val shown = AtomicReference<Pair<String?, Float>>()
        waitFor {
            engine.taskRunner.post { shown.set(engine.glModel.location.resolvedId to engine.glModel.momentModel.weather.temperature.value) }
            shown.get()?.second == -3.5f
        }
        assertEquals(homeId, shown.get().first)
        // The status bar's cover (dark by default) has loaded its shader
        assertTrue(ShadowLog.getLogs().none { "Can't find shader file" in it.msg })

        // Home's landscape changes as the organizer saves a pick: the wallpaper opens it and its
        // wait screen goes. A widget then switches the shown place: the wallpaper selects it.
        val home = LocationInfoCollection.get(homeId!!)
        home.setLandscapeId("com.yowindow.sky")
        home.apply()
        YoModel.locationManager.invalidate()
        YoModel.locationManager.apply()
        val landscape = AtomicReference<String>()
        waitFor {
            engine.taskRunner.post { if (engine.view.waitScreenController.isReady()) landscape.set(engine.view.screen.landscape.info?.id) }
            landscape.get() == "com.yowindow.sky"
        }
        // The wallpaper's parallax option (off by default) sets its landscape's parallax.
        val parallax = AtomicReference<Boolean>()
        waitFor { engine.taskRunner.post { parallax.set(engine.view.screen.landscapeContext.isParallaxEnabled) }; parallax.get() != null }
        assertFalse(parallax.get())
        server.putLocation("gn:2988507", "Paris",
            """{"id":"2988507","name":"Paris","path":"Europe/France","latitude":48.85,"longitude":2.35,"e_time_zone":"1:00"}""", 48.85, 2.35)
        val paris = LocationInfoDownloadTask(ServerLocationInfoRequest("gn:2988507")).apply { start() }
        waitFor { paris.isFinished }
        AppHost.getInstance().weatherDataSource.setLocation("gn:2988507", Moment())
        waitFor {
            engine.taskRunner.post { if (engine.view.waitScreenController.isReady()) landscape.set(engine.glModel.location.id) }
            landscape.get() == "gn:2988507"
        }

        engine.onVisibilityChanged(false)
        waitFor { engine.taskRunner.isStopped }
        engine.onVisibilityChanged(true)
        assertFalse(engine.taskRunner.isStopped)

        // The system hides the engine, and its GL thread lets the surface go before it is destroyed.
        engine.onVisibilityChanged(false)
        glRunning = false
        glThread.join()
        engine.onSurfaceDestroyed(holder)
        engine.onDestroy()
        assertTrue(engine.isDestroyed)

        // An engine destroyed before its scene finished: its GL surface was made but never sized.
        val early = service.onCreateEngine() as Wallpaper.Engine
        early.onCreate(early.surfaceHolder)
        early.onSurfaceCreated(early.surfaceHolder)
        thread(name = "GLThread") { early.view.renderer.onSurfaceCreated(gl, object : EGLConfig() {}) }.join()
        early.onSurfaceDestroyed(early.surfaceHolder)
        early.onDestroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
