package yo.activity

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.gl.ShadowHeadlessGles
import app.ocean.OceanLandscape
import app.ocean.life.Iceberg
import app.time.DateTimeUtil
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.Point3
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenOceanTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * On a Sunday evening at home (Oxford, 13 Dec 2037 19:30 UTC, after sunset): the ocean,
     * opened from the main screen, brings the Titanic and its iceberg as it attaches; they stay on
     * the water and close on each other from opposite sides; met, the Titanic slows on its heading,
     * shows only above its waterline and, sunk, is removed; and nothing is filed.
     */
    @Test
    fun theTitanicMeetsItsIcebergOnASundayEvening() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 13, 19, 30))
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel()
        // A breeze of 3.5 m/s, which the ocean's creatures drift with
        val home = YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "current").locationId
        screen.server.putWeather(home, "current", """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"temperature":{"value":"9.5"},"wind":{"speed":{"value":"3.5"}}}""")
        screen.start()
        val errors = { ShadowLog.getLogsForTag("YoPrint").filter { it.type == Log.ERROR || it.msg == "crash report" } }
        val before = errors().size
        val task = AtomicReference<OpenLandscapeTask>()
        screen.win.glThread.post { task.set(screen.win.loadLandscape("com.yowindow.ocean", false)) }
        screen.waitFor { task.get()?.isFinished == true }
        // The Titanic's (built as an Iceberg) and its iceberg's places on the water, 0 without one
        val places = {
            screen.onGl {
                val life = (screen.win.glView.getScreen()?.landscape as? OceanLandscape)?.oceanLifePart
                life?.container?.children?.filterIsInstance<Iceberg>()?.singleOrNull()?.let { listOf(it.worldX, it.iceberg.worldX) } ?: listOf(0f, 0f)
            }
        }
        val (titanic, iceberg) = places()
        val end = System.currentTimeMillis() + 3000
        screen.waitFor { System.currentTimeMillis() > end }
        val (titanic2, iceberg2) = places()
        assertTrue("$titanic, $iceberg; $titanic2, $iceberg2", abs(titanic2 - titanic) > 1000 &&
            (titanic2 - titanic) * (iceberg - titanic) > 0 && (iceberg2 - iceberg) * (titanic - iceberg) > 0)
        // Heading left, the Titanic meets the iceberg set at its bow: it slows on its heading, and once
        // its sinking is over (its clock put 30 s back) it leaves the water
        val ship = screen.onGl { (screen.win.glView.getScreen()?.landscape as? OceanLandscape)?.oceanLifePart?.container?.children?.filterIsInstance<Iceberg>()?.singleOrNull() }
        screen.onGl { ship.apply { direction = 1; vx = -speed; ship.iceberg.worldX = ship.worldX - 3000f } }
        screen.waitFor { screen.onGl { ship.isBusy() } }
        val met = System.currentTimeMillis() + 1000
        screen.waitFor { System.currentTimeMillis() > met }
        assertTrue("vx ${ship.vx}", screen.onGl { ship.vx } < 0)
        // It shows only above its waterline, so its tipped halves go under the water
        assertEquals(screen.onGl { ship.localToGlobal(Point3()).y }, screen.onGl { ship.content.worldClipRect.let { it.y + it.height } }, 0.5f)
        screen.onGl { ship.startTime -= 30000 }
        screen.waitFor { screen.onGl { ship.parent == null && ship.isDisposed } }
        // With the ocean home's landscape, the landscape button's organizer offers its surprises in
        // its section, and so does its card, where "Titanic" is picked: the Titanic and its iceberg
        // come into the ocean at once.
        LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).apply { setLandscapeId("com.yowindow.ocean"); apply() }
        screen.landscapeServer.putFile("2469", "thumb.jpg", File("stubs/yo/stub/appdata/landscape/airport/summer_0/summer.png").readBytes())
        tap(screen.win.glThread, checkNotNull(screen.win.glView.getScreen()).header.secondaryButton, screen::waitFor)
        screen.waitFor { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen.activity).nextStartedActivityForResult.intent
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, request).setup().get()
        val list = organizer.findViewById<RecyclerView>(R.id.categories_list)
        screen.waitFor { find(list, "Ocean") != null || false.also { list.scrollBy(0, 200) } }
        generateSequence(find(list, "Ocean")) { it.parent as? View }.first { it.parent is RecyclerView }.performClick()
        screen.waitFor { organizer.findViewById<View>(2) != null }
        organizer.findViewById<View>(1).performClick()
        val started = shadowOf(organizer).nextStartedActivityForResult.intent
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, started).setup().get()
        shadowOf(card).clickMenuItem(2)
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        shadowOf(organizer).receiveResult(started, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        val opened = screen.onGl { screen.win.glView.getScreen()?.landscape }
        shadowOf(screen.activity).receiveResult(request, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
        // The pick opens the ocean again; the Titanic comes into the ocean that it opens.
        screen.waitFor { screen.onGl { (screen.win.glView.getScreen()?.landscape?.takeIf { it !== opened } as? OceanLandscape)?.oceanLifePart?.container?.children?.filterIsInstance<Iceberg>()?.singleOrNull()?.iceberg?.parent } != null }
        // The app's clock stands at the test's date, days from the real one, so the ocean opened
        // again downloads its weather again in the same app minute (the first commit stamps the
        // record with the set date and purges it by the real one); that report and the crash keys it
        // dumps are left out, nothing else is filed.
        assertEquals(emptyList<String>(), errors().drop(before).map { "${it.msg} ${it.throwable}" }.filter { "duplicate successful requests" !in it && !Regex("""^\s*\[SEVERE] [\w.()]+=""").containsMatchIn(it) })
    }

    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
