package yo.activity

import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.building.TownLandscape
import app.landscape2.RunwayLandscape
import app.gl.ShadowHeadlessGles
import app.core.AppHost
import app.landscape.MainFragment
import app.ocean.OceanLandscape
import app.ocean.life.SinkingVessel
import app.ui3.LandscapePanel
import app.time.DateTimeUtil
import app.preload.AndroidWindowPreloadTask
import app.weather3.DayTile
import input.TouchEvent
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.file.StorageLocations
import smoke.SmokeSprite
import text2.TextField
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import yo.host.ui.options.SettingsActivity
import yo.host.ui.options.UnitsSettingsActivity
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import yo.stub.AppdataServerStub
import yo.stub.LandscapeServerStub
import yo.stub.YoServerStub

/**
 * The launcher starts MainActivity; its main fragment's window preloads the home location's
 * landscape and builds the HUD over it, which shows the temperature and a tile a forecast day, and
 * follows a switch to another location picked in the ⋮ menu's search; hidden by a drag upwards, its
 * inspector folds and shows the temperature, and a tap on it reveals the weather. Robolectric
 * creates no GL surface, so the test's own thread stands in for the GLSurfaceView's GL thread: it
 * calls the
 * renderer as that thread does (surface created, surface changed, then a frame every 16 ms). The
 * screen is a 1080x1920 phone. Then the window opens the town, whose season art comes from the
 * app's data server and whose people, cars and bikes are built from the actors' sprite tree.
 * The day is one without badges (14 Dec 2037, 14:30 UTC), when the village's fire burns both at
 * home (Oxford) and in New York, so its chimney smokes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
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
        DateTimeUtil.setOverrideDate(0)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40000
        while (!condition()) {
            glError?.let { throw AssertionError("GL thread", it) }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The main looper's clock runs, so the GL thread's delayed work (smoke puffs) runs too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun putWeather(locationId: String, temperature: String) {
        val now = DateTimeUtil.now()
        val current = YoModel.locationManager.createWeatherRequest(locationId, "current")
        server.putWeather(current.locationId, "current",
            """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(now)}"},"temperature":{"value":"$temperature"},"wind":{"speed":{"value":"5"},"direction":{"value":"200"}},"sky":{"precipitation":{"mode":"rain"}}}""")
        // Six days of 6-hour intervals from today's start at the temperature given
        val day = now / 86400000L * 86400000L
        val intervals = (0 until 24).joinToString(",") {
            val finish = if (it == 23) ""","finish":"${DateTimeUtil.formatDateTime(day + 6 * 86400000L)}"""" else ""
            """{"start":"${DateTimeUtil.formatDateTime(day + it * 21600000L)}","temperature":{"value":"$temperature"}$finish}"""
        }
        server.putWeather(YoModel.locationManager.createWeatherRequest(locationId, "forecast").locationId, "forecast",
            """{"provider":{"id":"yrno"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(now)}"},"intervals":{"interval":[$intervals]}}""")
    }

    /** The texts that the HUD shows, and its day tiles' texts. */
    private fun collectTexts(d: DisplayObject, texts: MutableList<String>, tiles: MutableList<String>, tile: DayTile? = null) {
        if (!d.isVisible) return
        if (d is TextField) (if (tile != null) tiles else texts).add(d.text)
        if (d is DisplayObjectContainer && d !is TextField) d.children.forEach { collectTexts(it, texts, tiles, d as? DayTile ?: tile) }
    }

    /** What the app logged as errors, and the crash reports (the crash sink logs them as warnings). */
    private fun errors() = ShadowLog.getLogsForTag("YoPrint").filter { it.type == Log.ERROR || it.msg == "crash report" }.map { it.msg }

    /** The messages waiting in the main looper's queue. */
    private fun queued(): Int = synchronized(Looper.getMainLooper().queue) {
        val next = Message::class.java.getDeclaredField("next").apply { isAccessible = true }
        var m = MessageQueue::class.java.getDeclaredField("mMessages").apply { isAccessible = true }.get(Looper.getMainLooper().queue)
        generateSequence { m?.also { m = next.get(it) } }.count()
    }

    private fun smokePuffs(d: DisplayObject): Int =
        (if (d is SmokeSprite) d.children.size else 0) + ((d as? DisplayObjectContainer)?.children?.sumOf { smokePuffs(it) } ?: 0)

    @Test
    fun theMainScreenShowsTheHomeLandscapeAndItsTemperature() {
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 14, 30))
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.landscapeServerUrl", landscapeServer.url)
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        var loaded = false
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val homeId = YoModel.locationManager.resolveHomeId()
        putWeather(homeId, "-3.5")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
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
        // The HUD shows the temperature (in the test's US units) and a tile a forecast day
        val texts = AtomicReference<Triple<List<String>, List<String>, Int>>()
        val read = {
            win.glThread.post {
                val all = ArrayList<String>()
                val tiles = ArrayList<String>()
                collectTexts(hud, all, tiles)
                texts.set(Triple(all, tiles, win.glModel.location.weather.forecast.findForecastDayCount()))
            }
        }
        waitFor { read(); texts.get()?.second?.count { it == "26°" }?.let { it >= 5 } == true }
        assertTrue("26°" in texts.get().first)
        assertEquals(texts.get().third, texts.get().second.count { it.matches(Regex("[A-Z][a-z]{2} \\d+")) })
        assertEquals("Today", texts.get().second[1])
        // The details panel shows the current weather's wind, and the day length in the short
        // English texts, not the lookup's ids
        assertTrue("Wind S\n11 mph" in texts.get().first)
        assertTrue(texts.get().first.toString(), texts.get().first.any { it.matches(Regex("Day Length (\\d+ h )?\\d+ min")) })
        // The HUD's first layout, with an empty badge bar, reports no crash of a negative size
        assertTrue(ShadowLog.getLogsForTag("YoPrint").none { it.msg == "crash report" && it.throwable.message == "height is less than zero" })

        // A drag upwards on the inspector, through the stage, hides the weather (its saved option);
        // the folded inspector shows the main moment's temperature, and a tap on it reveals the
        // weather, the inspector unfolded.
        val folder = hud.inspectorFolderController
        fun touch(d: LayoutBox, vararg steps: Pair<Int, Float>) = win.glThread.post {
            val p = d.localToGlobal(Point3(d.width / 2, d.height / 2))
            steps.forEach { (action, up) -> hud.requireStage().dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y - up, 0), 0), 0) }
        }
        // The drag comes as a user's would, once the HUD has settled after the start
        val settled = System.currentTimeMillis() + 5000
        waitFor { System.currentTimeMillis() > settled }
        touch(folder.inspector, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
        // The tap comes once the fold has settled, as a user's would
        val folded = AtomicReference<List<String>>()
        waitFor { win.glThread.post { if (!folder.inspectorView.isFullShown() && !folder.isActive()) folded.set(ArrayList<String>().also { collectTexts(folder.temperatureIndicator, it, it) }) }; folded.get() != null && !UiOptions.hud.isVisible }
        assertEquals(listOf("26°"), folded.get())
        touch(folder.temperatureIndicator, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        val open = AtomicReference(false)
        waitFor { win.glThread.post { open.set(folder.inspectorView.isFullShown()) }; open.get() && UiOptions.hud.isVisible }

        // Another location, picked in the search that the ⋮ menu opens: the window switches to it
        // and shows its weather
        val other = "gn:5128581"
        server.putLocation(other, "New York",
            """{"id":"5128581","name":"New York","path":"America/USA","latitude":40.71,"longitude":-74.0,"e_time_zone":"-5"}""", 40.71, -74.0)
        LocationInfoCollection.get(other).apply { setLandscapeId("com.yowindow.village"); apply() }
        putWeather(other, "12")
        shadowOf(activity).clickMenuItem(R.id.locations)
        waitFor { activity.findViewById<EditText>(R.id.editor) != null }
        activity.findViewById<EditText>(R.id.editor).setText("New")
        val list = activity.findViewById<RecyclerView>(R.id.suggestion_list)
        waitFor { (list.adapter?.itemCount ?: 0) == 1 }
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { read(); texts.get()?.second?.count { it == "54°" }?.let { it >= 5 } == true }
        assertTrue("54°" in texts.get().first)
        // A tap on the reload button (through the stage, on the GL thread as on a device) shows the
        // server's new weather; a manual reload within 5 s of the last download keeps the cached
        // one, so the app's clock moves on 6 s first. A reset to home then shows the home's weather again.
        putWeather(other, "20")
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 14, 14, 30, 6))
        tap(win.glThread, hud.refreshSwitchController.view, ::waitFor)
        waitFor { read(); "68°" in texts.get().first }
        win.resetToHome()
        waitFor { read(); "26°" in texts.get().first }
        // The model, too, selects home again, without a recents entry (a crash report).
        waitFor { YoModel.locationManager.getSelectedId() == "#home" }
        assertTrue(errors().none { "recents" in it })

        // The town's open downloads its season's sprite tree from the app's data server on the GL
        // thread and finishes without an error; it replaces the village, whose smoke is in the air
        // and whose horse's atlas may still be loading, in the window. Its street life then runs
        // for two seconds, with a man walking his dog, a cat, a motorbike and a bear in it, and logs
        // no error (a creature without a size logs "width < 1").
        val puffs = AtomicReference(0)
        waitFor { win.glThread.post { puffs.set(smokePuffs(hud.landscape)) }; puffs.get() > 0 }
        val task = AtomicReference<OpenLandscapeTask>()
        val beforeTown = errors().size
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.town", false)) }
        waitFor { task.get()?.isFinished == true }
        assertNull(task.get().error)
        waitFor { hud.landscape.info.id == "com.yowindow.town" }
        // The replacement logs no error: the town's birds and balloons find their anchor, no part
        // adds its listener twice, and the village's disposal reports no crash
        assertEquals(emptyList<String>(), errors().drop(beforeTown))
        val before = errors().size
        win.glThread.post {
            val life = (hud.landscape as TownLandscape).welriVex
            life.dogWalkersController!!.spawn(true)
            life.catController!!.spawn(true)
            life.motorbikesController!!.spawn(true)
            life.menController.factory.createForType(ClassicManFactory.BEAR).apply { randomise(); selectStreetLocation(life.menController.randomiseAvenueLocation(null)) }
        }
        val end = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > end }
        assertEquals(emptyList<String>(), errors().drop(before))
        // The ocean, then the village in its place: the ocean's water layer is disposed once.
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.ocean", false)) }
        waitFor { task.get().landscapeId == "com.yowindow.ocean" && task.get().isFinished }
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.village", false)) }
        waitFor { task.get().landscapeId == "com.yowindow.village" && task.get().isFinished }
        assertEquals(emptyList<String>(), errors().drop(before))
        // The ocean again, its sprites answering an error once: its failed load, switched in, is
        // asked again by the HUD's landscape panel, which follows that load and hides, and the
        // ocean comes with its life, its layers in a clean load's order, with nothing logged (the
        // sprites kept from the first load are dropped, so that the load does fail).
        listOfNotNull(StorageLocations.cacheDirPath, StorageLocations.externalCacheDirPath).forEach { File(it, "appdata").deleteRecursively() }
        appdataServer.failOnce("/landscape/ocean/sprites_0.zip")
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.ocean", false)) }
        val panel = AtomicReference<Boolean>()
        waitFor {
            fun shown(d: DisplayObject): Boolean = d is LandscapePanel && d.isVisible || (d as? DisplayObjectContainer)?.children?.any { shown(it) } == true
            win.glThread.post { panel.set(hud.landscape is OceanLandscape && !shown(hud)) }
            panel.get() == true
        }
        val life = (hud.landscape as OceanLandscape).oceanLifePart
        assertTrue(life.isAttached && runCatching { life.spriteTree }.isSuccess)
        assertEquals("[landscape.view, landscapeReflection, waterLayer, birds, life]", "${hud.landscape.children.map { it.name }}")
        // Its life lies on the water: depth 50 at the view's bottom at its art's size, far depths
        // toward the water's horizon (not at scale 1/z on the top edge).
        val water = AtomicReference<List<Float>>()
        win.glThread.post { life.view.projector.let { water.set(listOf(it.projectY(0f, 50f), it.scaleAt(50f), it.projectY(0f, 1e6f), life.view.getHorizonGlobalY(), hud.landscape.viewHeight().toFloat())) } }
        waitFor { water.get() != null }
        val (bottom, scale, far, horizon, height) = water.get()
        assertEquals(listOf(height, 1f, horizon), listOf(bottom, scale, far).map { Math.round(it * 10) / 10f })
        // A vessel comes in from beyond the view's edge (the yellow submarine of the ocean's special
        // event, turned left): its whole drawn width lies off screen, not half of it.
        val beyond = AtomicReference<Float>()
        val yellow = AtomicReference<SinkingVessel>()
        win.glThread.post {
            life.spawnYellowSubmarine()
            val sub = (life.container.children.first { it is SinkingVessel } as SinkingVessel).also { it.direction = 1; it.warp(); yellow.set(it) }
            val drawn = Point3().also { DisplayUtil.measureBounds(sub.content, it) }.x * abs(sub.scaleX)
            val w = hud.landscape.getWidth().toFloat()
            beyond.set(abs(sub.getScreenX() - w / 2) - (w + drawn) / 2)
        }
        waitFor { beyond.get() != null }
        assertTrue("${beyond.get()}", beyond.get() > -0.01f)
        // It rises into place and stays there on the screen; then it sinks, moving on to the left,
        // under its waterline (which clips it), and is removed. Each: [depth in heights, vx,
        // sinking, on screen, clip bottom - waterline]
        val seen = CopyOnWriteArrayList<List<Float>>()
        waitFor {
            win.glThread.post { yellow.get().let { s -> if (s.parent != null) seen.add(listOf(s.content.y * s.scale / s.height, s.vx, if (s.isSinking) 1f else 0f, if (s.isVisibleOnScreen) 1f else 0f, s.content.worldClipRect.let { it.y + it.height } - s.localToGlobal(Point3()).y)) } }
            yellow.get().parent == null
        }
        val (risen, sunk) = seen.partition { it[2] == 0f }
        assertTrue("${risen.last()}", abs(risen.last()[0]) < 0.01f && risen.last()[3] == 1f)
        assertTrue("$sunk", sunk.all { it[1] <= 0f } && sunk.any { it[0] > 1f && abs(it[4]) < 0.5f })
        assertEquals(emptyList<String>(), errors().drop(before))
        // The airport: a tap on its city, through the stage, lands a plane at once, and the plane
        // flies on the landscape's ticks, which come with no event.
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.airport", false)) }
        waitFor { task.get().landscapeId == "com.yowindow.airport" && task.get().isFinished && hud.landscape.info.id == "com.yowindow.airport" }
        val runway = (hud.landscape as RunwayLandscape).runwayStage
        // The tap goes to the city's radio tower, at its body's centre, which on this portrait
        // screen lies left of the edge (wider screens show it).
        win.glThread.post {
            val stage = hud.landscape.stage!!
            fun find(d: DisplayObject): DisplayObject? = if (d.name == "radioTower_mc") d else (d as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { find(it) }
            val body = (find(stage) as DisplayObjectContainer).children[0] as TextureSprite
            val p = body.localToGlobal(Point3(body.width / 2, body.height / 2))
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                stage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0), 0), 0)
            }
        }
        val planeXs = CopyOnWriteArrayList<Float>()
        waitFor { win.glThread.post { runway.myItem.firstOrNull()?.let { planeXs.add(it.actor.worldX) } }; planeXs.toSet().size > 2 }
        // Seven minutes of the app's time: the stage's timer, restarted from its own tick, lands
        // its planes one at a time (a tick posted again replaces the copy that waits), and the
        // main looper's queue does not grow with the cars' and the lights' timers.
        val scripts = HashSet<Any?>()
        val landings = CopyOnWriteArrayList<Long>()
        win.glThread.post { runway.myItem.forEach { scripts.add(it.actor.script) }; landings.add(0) }
        waitFor { landings.remove(0L) }
        val queued = queued()
        repeat(420) {
            val now = SystemClock.uptimeMillis()
            win.glThread.post { runway.myItem.forEach { if (it.actor.script?.let(scripts::add) == true) landings.add(now) } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(20)
        }
        assertTrue(landings.toString(), landings.isNotEmpty() && landings.zipWithNext().all { (a, b) -> b - a > 58000 })
        assertTrue("$queued, ${queued()}", queued() < queued + 10)
        // The airport, with its landings, makes way for the village with nothing logged.
        val beforeVillage = errors().size
        win.glThread.post { task.set(win.loadLandscape("com.yowindow.village", false)) }
        waitFor { task.get().landscapeId == "com.yowindow.village" && task.get().isFinished && hud.landscape.info.id == "com.yowindow.village" }
        assertEquals(emptyList<String>(), errors().drop(beforeVillage))

        // The rain that the server gives loaded its shader, as did every other layer drawn
        assertTrue(ShadowLog.getLogs().none { "Can't find shader file" in it.msg })
        // Each vertex shader, as ShaderProgram assembles it, declares its matrix a mat4 and places
        // (x, y) at M * (x, y, 0, 1); GL is given mat4s of 16 floats, and by the stage's projection
        // its corners (0, 0) and (1080, 1920) land on the screen's corners (-1, 1) and (1, -1).
        val vertex = ShadowHeadlessGles.sources.filter { "gl_Position" in it && "uniform mat" in it }
        assertTrue(vertex.isNotEmpty())
        vertex.forEach { assertTrue(it, Regex("uniform mat4 (\\w+);[\\s\\S]*gl_Position = \\1 \\* vec4\\([^;]+, 0\\.0, 1\\.0\\);").containsMatchIn(it)) }
        val drawn = CopyOnWriteArrayList<FloatArray>().also { ShadowHeadlessGles.matrices = it }
        waitFor { drawn.size > 100 }
        ShadowHeadlessGles.matrices = null
        assertTrue(drawn.all { it.size == 16 })
        val lands = { m: FloatArray, x: Float, y: Float, cx: Float, cy: Float -> abs(m[0] * x + m[4] * y + m[12] - cx) < 1e-5 && abs(m[1] * x + m[5] * y + m[13] - cy) < 1e-5 }
        assertTrue(drawn.any { lands(it, 0f, 0f, -1f, 1f) && lands(it, 1080f, 1920f, 1f, -1f) })

        // Metric, picked in the units screen that the ⋮ menu's settings open (both then closed),
        // reaches the day tiles at once
        fun preference(a: AppCompatActivity, key: String) = a.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().firstOrNull()?.findPreference<Preference>(key)?.takeIf { it.isVisible }
        shadowOf(activity).clickMenuItem(R.id.settings)
        val hub = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup()
        waitFor { preference(hub.get(), "units") != null }
        preference(hub.get(), "units")!!.performClick()
        val units = Robolectric.buildActivity(UnitsSettingsActivity::class.java, shadowOf(hub.get()).nextStartedActivity).setup()
        waitFor { preference(units.get(), "unit_system") != null }
        preference(units.get(), "unit_system")!!.performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        units.pause().stop().destroy()
        hub.pause().stop().destroy()
        waitFor { read(); texts.get()?.second?.count { it == "-4°" }?.let { it >= 5 } == true }

        // Closing the screen, while a switch to New York waits for the main thread, disposes the
        // window; its tasks, model and scene go on the GL thread, without an error there or here,
        // nor in the log.
        val switching = AtomicReference(false)
        win.glThread.post { win.selectLocation(other, false); switching.set(true) }
        while (!switching.get()) Thread.sleep(10)
        ShadowLog.clear()
        controller.pause().stop().destroy()
        assertEquals(DateTimeUtil.now(), GeneralSettings.appDestroyTimestamp)
        waitFor { win.glThread.isDisposed() }
        assertTrue(win.glModel.location.isDisposed)
        assertEquals(emptyList<String>(), errors())

        // Opened again offline, with home's landscape the ocean, whose files are not kept: the
        // launch's failed load of the ocean files no crash report (a progress of the load, queued
        // before it ended, found its task disposed).
        LocationInfoCollection.get(homeId).apply { setLandscapeId("com.yowindow.ocean"); apply() }
        listOfNotNull(StorageLocations.cacheDirPath, StorageLocations.externalCacheDirPath).forEach { File(it, "appdata").deleteRecursively() }
        appdataServer.close()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val win2 = { (again.supportFragmentManager.findFragmentById(R.id.dock) as? MainFragment)?.win }
        waitFor { win2() != null }
        val renderer2 = (win2()!!.preloadTask as AndroidWindowPreloadTask).surface.renderer
        thread(name = "GLThread2") {
            renderer2.onSurfaceCreated(gl, object : EGLConfig() {})
            renderer2.onSurfaceChanged(gl, 1080, 1920)
            while (glRunning) runCatching { renderer2.onDrawFrame(gl); Thread.sleep(16) }
        }
        waitFor { win2()!!.preloadTask == null }
        val after = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > after }
        assertTrue(ShadowLog.getLogsForTag("YoPrint").none { "disposed already" in "${it.msg}${it.throwable}" })
    }
}
