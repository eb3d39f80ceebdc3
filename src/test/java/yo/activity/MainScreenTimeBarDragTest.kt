package yo.activity

import android.view.MotionEvent
import app.gl.ShadowHeadlessGles
import app.time.TimeServices
import input.TouchEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.MouseHelper
import rs.lib.mp.pixi.Point3
import text2.TextField
import yo.host.HostApplication

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTimeBarDragTest {
    /**
     * A finger drags along the time bar, through the stage, from now to half way to
     * the day's end; the window's moment goes to the local time under the finger and the
     * landscape's clock shows it.
     */
    @Test
    fun aDragAlongTheBarMovesTheMoment() = MainScreen().use { screen ->
        screen.loadModel().start()
        val bar = screen.win.glView.hud.timeBarController.getView()
        val track = bar.getTrack()
        val moment = screen.win.glModel.momentModel.moment
        val stage = screen.win.glView.pixiStage
        // From the marker's x (now) to half way to the day's end: a time to come, whatever the hour
        val (y, from, to) = screen.onGl {
            val o = track.localToGlobal(Point3(0f, track.height / 2))
            val now = track.timeToX(moment.getCurrentLocalTime())
            Triple(o.y, o.x + now, o.x + (now + track.width) / 2)
        }
        screen.waitFor { screen.onGl { MouseHelper(stage).findTarget(stage, from, y) === bar } }
        screen.win.glThread.post {
            for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to (from + to) / 2, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
                stage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0), 0), 0)
            }
        }
        val time = screen.onGl { track.xToTime(track.toLocalX(track.globalToLocal(Point3(to, y)).x)) }
        assertEquals(false to time, screen.onGl { moment.isLive to moment.localTimeMs })
        val clock = screen.win.glView.hud.timeIndicatorController.getView().getClockWidget()
        val shown = { screen.onGl { clock.children.filterIsInstance<TextField>().filter { it.isVisible && it.text != ":" }.take(2).map { it.text } } }
        assertEquals(listOf(TimeServices.getFormatter().getHourText(time), "%02d".format(time / 60000 % 60)), shown())
    }
}
