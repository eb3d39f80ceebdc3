package yo.activity

import android.util.Log
import android.view.MotionEvent
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.onboarding.WelcomeGuide
import input.TouchEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenHudHideTest {
    /**
     * On a short phone, with the weather shown (the inspector folded), the HUD swipe
     * tutorial's drag upwards on the time bar, through the stage, hides it (stored hidden, swiped up; the rows above the temperature go up out of
     * view); the tutorial moves on to its tap, and a tap on the temperature reveals the weather
     * (stored shown, swiped down) and completes the tutorial, stored. A tap on the temperature then
     * unfolds the inspector and a tap on the unfolded inspector folds it again, stored both
     * ways, the temperature back in its place. Nothing is filed.
     */
    @Test
    fun theTutorialsDragHidesTheWeatherAndTheTapRevealsIt() = MainScreen().use { screen ->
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
        val errors = { ShadowLog.getLogsForTag("YoPrint").filter { it.type == Log.ERROR || it.msg == "crash report" } }
        val before = errors().size
        val hud = screen.win.glView.hud
        val folder = hud.inspectorFolderController
        val running = { screen.onGl { hud.children.any { it.name == "finger" } } }
        val label = { screen.onGl { hud.children.filterIsInstance<Button2>().firstNotNullOfOrNull { it.getTextField()?.text?.takeIf { t -> t.startsWith("T") } } } }
        fun touch(d: DisplayObject, vararg steps: Pair<Int, Float>) = screen.win.glThread.post {
            val p = d.localToGlobal(Point3(DisplayUtil.getWidthOf(d) / 2, DisplayUtil.getHeightOf(d) / 2))
            steps.forEach { (action, up) -> screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y - up, 0), 0), 0) }
        }
        screen.waitFor { running() }
        check(label() == "To hide weather information, drag it upwards")
        // The drag comes as a user's would, once the HUD has settled after the start
        val settled = System.currentTimeMillis() + 5000
        screen.waitFor { System.currentTimeMillis() > settled }
        // On this short screen the inspector is folded, and the finger drags the time bar up to the top
        val timeBar = hud.timeBarController.getView()
        check(screen.onGl { !folder.inspectorView.isFullShown() && timeBar.isVisible })
        val up = screen.onGl { timeBar.localToGlobal(Point3(0f, DisplayUtil.getHeightOf(timeBar) / 2)).y }
        touch(timeBar, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to up / 2, MotionEvent.ACTION_MOVE to up, MotionEvent.ACTION_UP to up)
        screen.waitFor { !UiOptions.hud.isVisible && GeneralOptions.wasHudSwipedUp }
        // Out of view: the time bar's bottom goes up to the top of the screen, and the temperature stays
        val bottomOf = { d: DisplayObject -> screen.onGl { d.localToGlobal(Point3(0f, DisplayUtil.getHeightOf(d))).y } }
        screen.waitFor { bottomOf(hud.timeBarController.getView()) <= screen.win.surfaceWidth.toFloat() }
        check(bottomOf(folder.temperatureIndicator) > 0f)
        screen.waitFor { label() == "Tap the temperature to reveal weather information" }
        check(running())

        touch(folder.temperatureIndicator, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        screen.waitFor { !running() && GeneralOptions.isTutorialSwipeDownComplete }
        screen.waitFor { UiOptions.hud.isVisible && GeneralOptions.wasHudSwipedDown && screen.onGl { hud.hud.y } == 0f }
        check(screen.onGl { !folder.inspectorView.isFullShown() })
        val place = { screen.onGl { folder.temperatureIndicator.localToGlobal(Point3()).y } }
        val folded = place()
        touch(folder.temperatureIndicator, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        screen.waitFor { UiOptions.Hud.inspector.isVisible && screen.onGl { folder.inspectorView.isFullShown() && !folder.isActive() } }
        touch(folder.inspector, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
        screen.waitFor { !UiOptions.Hud.inspector.isVisible && screen.onGl { !folder.inspectorView.isFullShown() } }
        // Folded again, the temperature is back in its place
        check(place() == folded) { "folded temperature at ${place()}, was $folded" }
        check(errors().size == before) { errors().drop(before).map { it.msg + " " + it.throwable } }
    }
}
