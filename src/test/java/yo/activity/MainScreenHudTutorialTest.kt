package yo.activity

import android.view.MotionEvent
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.onboarding.StartGuideController
import app.onboarding.WelcomeGuide
import input.TouchEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenHudTutorialTest {
    /**
     * At the 15th session the HUD swipe tutorial starts; closed with its button, it does not
     * start again at the next start. With the HUD hidden its swipe-down step starts; once a tap on
     * the temperature reveals the HUD it is complete, and the next start with the HUD hidden does
     * not start it again. (The next starts run the window's start guides again.)
     */
    @Test
    fun theHudTutorialIsNotStartedAgainOnceClosedOrCompleted() = MainScreen().use { screen ->
        screen.loadModel()
        var homeSet = false
        workerThread.post { YoModel.locationManager.setFixedHomeId(YoModel.locationManager.resolveHomeId()); homeSet = true }
        screen.waitFor { homeSet }
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.isTutorialInspectorComplete = true
        GeneralOptions.markFeatureSeen(WelcomeGuide.FEATURE_ID)
        GeneralOptions.wasLandscapeButtonTapped = true
        GeneralSettings.activitySessionCount = 14
        screen.start()
        check(GeneralSettings.activitySessionCount == 15L) { "sessions: ${GeneralSettings.activitySessionCount}" }
        val hud = screen.win.glView.hud
        val running = { screen.onGl { hud.children.any { it.name == "finger" } } }
        /** The window's start guides run again; the tutorial, if it starts, does so within 5 s. */
        fun startsAgain(): Boolean {
            StartGuideController(screen.win).startFirstGuide()
            val end = System.currentTimeMillis() + 7000
            screen.waitFor { running() || System.currentTimeMillis() > end }
            return running()
        }

        screen.waitFor { running() }
        tap(screen.win.glThread, screen.onGl { hud.children.firstOrNull { it.name == "close-button" } as Button2? }, screen::waitFor)
        screen.waitFor { !running() }
        check(!startsAgain()) { "started again after it was closed" }

        UiOptions.hud.isVisible = false
        screen.onGl { hud.hud.panel.setState(1) }
        check(startsAgain())
        val indicator = hud.inspectorFolderController.temperatureIndicator
        screen.win.glThread.post {
            val at = indicator.localToGlobal(Point3(DisplayUtil.getWidthOf(indicator) / 2, DisplayUtil.getHeightOf(indicator) / 2))
            for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0), 0), 0)
            }
        }
        screen.waitFor { !running() }
        screen.onGl { hud.hud.panel.setState(1) }
        check(!startsAgain()) { "started again after it was completed" }
    }
}
