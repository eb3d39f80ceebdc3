package yo.activity

import android.view.MotionEvent
import android.widget.TextView
import app.gl.ShadowHeadlessGles
import app.pelsaLix.PelsaLixBadge
import app.time.DateTimeUtil
import input.TouchEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenEasterTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * J17 at Easter (5 Apr 2026): the egg hunt is on. The village shows under the HUD and the wait
     * screen goes; the hunt's badge, tapped through the stage, hints where the next egg is. The
     * town (its beacon and the bunny car's eggs) and the airport (its beacon) open with their eggs.
     */
    @Test
    fun theEggHuntsBadgeAnswersATap() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2026, 4, 5, 12))
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel().start()
        screen.waitFor { screen.onGl { screen.win.glView.landscapeLoader.isReady() } }

        val at = screen.onGl {
            val badge = screen.win.glView.hud.eventBox.children.firstOrNull { it is PelsaLixBadge } as PelsaLixBadge?
            badge?.localToGlobal(Point3(badge.width / 2, badge.height / 2))
        }
        screen.win.glThread.post {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0), 0), 0)
            }
        }
        screen.waitFor {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Look for eggs in Village landscape"
        }

        for (id in listOf("com.yowindow.town", "com.yowindow.airport")) {
            val task = screen.onGl { screen.win.loadLandscape(id, false) }
            screen.waitFor { task.isFinished }
            assertNull(task.error)
        }
    }
}
