package yo.activity

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import app.core.AppHost
import app.landscape.MainFragment
import app.preload.AndroidWindowPreloadTask
import app.preload.MainWindow
import app.time.DateTimeUtil
import input.TouchEvent
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MouseHelper
import rs.lib.mp.pixi.Point3
import rs.lib.mp.thread.ThreadController
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

/**
 * The main screen as the launcher (or an intent) starts it under HostApplication, for the tests
 * of its actions: the model loaded with the home's current weather from the server stand-in, then
 * MainActivity, its window preloaded. The test's own thread stands in for the GL thread, as in
 * MainActivityTest; a fault in a frame is printed and the frames go on. Waits let the main
 * looper's clock run with the real one, so that delayed work runs. Tests that freeze the clock
 * take dates in 2037 (2026's calendar, Easter on 5 April), after the machine's clock, by which
 * the weather cache purges its records.
 */
class MainScreen : AutoCloseable {
    val server = YoServerStub()
    val landscapeServer = LandscapeServerStub()
    lateinit var activity: MainActivity
    lateinit var win: MainWindow
    lateinit var controller: ActivityController<MainActivity>
    @Volatile private var glRunning = true

    init {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapeServer.url)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    fun loadModel(): MainScreen {
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val request = YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "current")
        server.putWeather(request.locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"-3.5"}}""")
        return this
    }

    fun start(intent: Intent? = null, taskRoot: Boolean = true): MainScreen {
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        activity = controller.setup().get()
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment }
        waitFor { fragment()?.win != null }
        win = checkNotNull(fragment()?.win)
        val renderer = (win.preloadTask as AndroidWindowPreloadTask).surface.renderer
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
        thread(name = "GLThread") {
            renderer.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer.onSurfaceChanged(gl, 1080, 1920)
            var faults = 0
            while (glRunning) {
                try {
                    renderer.onDrawFrame(gl)
                } catch (e: Throwable) {
                    if (faults++ == 0) println("GL frame fault: $e")
                }
                Thread.sleep(16)
            }
        }
        waitFor { win.preloadTask == null }
        return this
    }

    /** Reads on the GL thread, where the window's HUD and models live. */
    fun <T : Any> onGl(read: () -> T?): T {
        val value = AtomicReference<T>()
        waitFor {
            win.glThread.post { read()?.let { value.set(it) } }
            value.get() != null
        }
        return value.get()
    }

    override fun close() {
        glRunning = false
        server.close()
        landscapeServer.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.landscapeServerUrl")
    }
}

/**
 * Taps the button (or a tappable piece of the landscape, at its origin) as a finger does on a
 * device: a press and a release at its centre go through its stage on the GL thread, once nothing
 * covers it. The main looper's clock runs meanwhile, so that the wait page, which fades out over the
 * HUD on delayed ticks, goes.
 */
fun tap(glThread: ThreadController, button: DisplayObject, waitFor: (() -> Boolean) -> Unit) {
    val tapped = AtomicBoolean()
    waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        glThread.post {
            val stage = button.stage ?: return@post
            val p = button.localToGlobal(Point3(DisplayUtil.getWidthOf(button) / 2, DisplayUtil.getHeightOf(button) / 2))
            if (tapped.get() || MouseHelper(stage).findTarget(stage, p.x, p.y) !== button) return@post
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                stage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0), 0), 0)
            }
            tapped.set(true)
        }
        tapped.get()
    }
}
