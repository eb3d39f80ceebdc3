package yo.activity

import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.onboarding.WelcomeGuide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenGuideEndTest {
    /**
     * Back while the HUD swipe tutorial shows closes the main screen, and its window ends the
     * guide; opened again in the same process, the main screen starts its guides as on a first
     * open, the tutorial again, and files no crash report.
     */
    @Test
    fun theGuideEndsWithItsWindow() = MainScreen().use { screen ->
        screen.loadModel()
        var homeSet = false
        workerThread.post { YoModel.locationManager.setFixedHomeId(YoModel.locationManager.resolveHomeId()); homeSet = true }
        screen.waitFor { homeSet }
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.isTutorialInspectorComplete = true
        GeneralOptions.markFeatureSeen(WelcomeGuide.FEATURE_ID)
        GeneralOptions.wasLandscapeButtonTapped = true
        GeneralSettings.activitySessionCount = 15
        screen.start()
        val running = { screen.onGl { screen.win.glView.hud.children.any { it.name == "finger" } } }
        screen.waitFor { running() }

        ShadowLog.clear()
        screen.activity.onBackPressed()
        assertTrue(screen.activity.isFinishing)
        screen.controller.pause().stop().destroy()
        screen.start()
        screen.waitFor { running() }
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.msg == "crash report" }.map { "${it.throwable}" })
    }
}
