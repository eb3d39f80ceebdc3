/*
 * Checks the precipitation chance box on a 320x470 dp screen for a home at UTC+8. It fixes the
 * clock and registers a Perth location with a forecast whose middle interval holds heavy rain at
 * 85%. It then downloads that location's info on the worker thread and makes it home before the
 * screen starts. On the GL thread it taps the fourth day tile and replays a drag on the time bar
 * to 09:00, then waits for the moment to reach that hour. It compares the box's place and size
 * with the HUD and the Live button, and ends with a tap on Live.
 */
package yo.activity

import android.view.MotionEvent
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.time.DateTimeUtil
import app.weather3.DayTile
import input.TouchEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w320dp-h470dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenPrecipitationChanceTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * At a home at UTC+8 ("8:00") with heavy rain at 85% on the fourth day,
     * 06-12 h local, the fourth day's tile and a drag along the bar to 09:00 local show the chance
     * box on a small phone (the moment's weather is that of its own hour, not 8 h later):
     * it takes its label's and number's size, its right edge offsetY from the screen's, off the
     * Live button, which a tap still takes back to live.
     */
    @Test
    fun theChanceBoxTakesItsContentsSizeOnThePhone() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 6, 10, 2, 0))
        screen.loadModel()
        val place = "gn:2063523"
        screen.server.putLocation(place, "Perth", """{"id":"2063523","name":"Perth","path":"Australia/Perth","latitude":-31.95,"longitude":115.86,"e_time_zone":"8:00"}""", -31.95, 115.86)
        val f = DateTimeUtil::formatDateTime
        // At UTC+8, 22:00 and 04:00 UTC become 06:00 and 12:00 on 13 June. With now at 10:00 local
        // on 10 June, 13 June is the fourth day tile.
        val (rain, dry) = DateTimeUtil.makeDate(2037, 6, 12, 22, 0) to DateTimeUtil.makeDate(2037, 6, 13, 4, 0)
        screen.server.putWeather(place, "forecast", """{"provider":{"id":"yrno"},"updateTime":{"value":"${f(DateTimeUtil.now())}"},"intervals":{"interval":[""" +
            """{"start":"${f(DateTimeUtil.now() - 36000000L)}","finish":"${f(rain)}","temperature":{"value":"15"}},{"start":"${f(rain)}","finish":"${f(dry)}","temperature":{"value":"12"},""" +
            """"sky":{"precipitation":{"mode":"rain","intensity":"heavy","probability":"0.85"}}},{"start":"${f(dry)}","finish":"${f(DateTimeUtil.now() + 6 * 86400000L)}","temperature":{"value":"15"}}]}}""")
        // Set in the task's once-only finish callback after the home is selected and applied. The
        // wait below polls it, so the screen starts with Perth as home.
        var home = false
        workerThread.post {
            val task = LocationInfoDownloadTask(ServerLocationInfoRequest(place).also { it.clientItem = "test" })
            task.onFinishSignal.addOnceFunction { YoModel.locationManager.selectHomeLocation(task.info!!); YoModel.locationManager.apply(); home = true }
            task.start()
        }
        screen.waitFor { home }
        screen.start()
        val hud = screen.win.glView.hud
        val live = hud.liveButtonController
        val chance = hud.precipitationChanceController.chanceView
        val tiles = screen.onGl { hud.forecastPanelController.getView().children.filterIsInstance<DayTile>().takeIf { it.size > 3 } }
        tap(screen.win.glThread, tiles[3]) { screen.waitFor(it) }
        val track = hud.timeBarController.getView().getTrack()
        screen.win.glThread.post {
            val p = track.localToGlobal(Point3(track.timeToX(DateTimeUtil.makeDate(2037, 6, 13, 9, 0)), track.height / 2))
            // The gesture goes down 10 px left of the target, then moves to it and lifts there, so
            // the events form a drag along the bar rather than a bare press.
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to p.x - 10, MotionEvent.ACTION_MOVE to p.x, MotionEvent.ACTION_UP to p.x)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, x, p.y, 0), 0), 0)
            }
        }
        val moment = screen.win.glModel.momentModel.moment
        screen.waitFor { screen.onGl { DateTimeUtil.getHourOfDay(moment.localTimeMs) == 9 } }
        // One more second after the hour is reached lets the box follow the new moment before it
        // is measured.
        val settled = System.currentTimeMillis() + 1000
        screen.waitFor { System.currentTimeMillis() > settled }
        // take(16) keeps the date, hour and minute, as in 2037-06-13T09:00.
        assertEquals("zone, local time, the box shown", listOf(8f, "2037-06-13T09:00", true),
            screen.onGl { listOf(moment.timeZone, DateTimeUtil.formatDateTime(moment.localTimeMs)?.take(16), chance.isVisible && chance.parent != null) })
        val seen = screen.onGl {
            // The first two children are taken as label and number, and each one's bottom-right
            // corner is mapped to global coordinates.
            val (label, number) = chance.content.children.map { it.localToGlobal(Point3(DisplayUtil.getWidthOf(it), DisplayUtil.getHeightOf(it))) }
            val (box, end) = chance.localToGlobal(Point3()) to chance.localToGlobal(Point3(chance.width, chance.height))
            val (l0, l1) = live.view.localToGlobal(Point3()) to live.view.localToGlobal(Point3(live.view.width, live.view.height))
            // Four entries: the box's right edge, the HUD's right edge less offsetY, whether the
            // box and the Live button are apart on either axis, and whether both content corners
            // lie within the box's far corner.
            listOf(end.x, hud.localToGlobal(Point3(hud.width - hud.offsetY, 0f)).x, end.x <= l0.x || box.x >= l1.x || end.y <= l0.y || box.y >= l1.y,
                maxOf(label.x, number.x) <= end.x && maxOf(label.y, number.y) <= end.y)
        }
        // seen[1] appears twice, so the box's edge in the first entry must equal the HUD-derived
        // edge.
        assertEquals("the box's right edge, the screen's less offsetY, off the Live button, its content within", listOf(seen[1], seen[1], true, true), seen)
        tap(screen.win.glThread, live.view) { screen.waitFor(it) }
        screen.waitFor { screen.onGl { screen.win.glModel.momentModel.moment.isLive && tiles[0].selected } }
    }
}
