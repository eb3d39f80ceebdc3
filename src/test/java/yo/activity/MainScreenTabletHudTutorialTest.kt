/*
 * Runs the HUD swipe tutorial on a landscape tablet layout with real touch events. Every other
 * onboarding flag is set and the session count raised before start, and the test then expects the
 * tutorial's "finger" sprite to appear. An upward drag on the inspector should hide the HUD, and a
 * tap on the time indicator should show it again and end the tutorial.
 */
package yo.activity

import android.view.MotionEvent
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.onboarding.WelcomeGuide
import input.TouchEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "sw720dp-w1280dp-h800dp-land-hdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTabletHudTutorialTest {
    /**
     * On the landscape tablet the HUD swipe tutorial's drag upwards on the inspector
     * hides the weather, and a tap on the time indicator reveals it and completes the tutorial.
     */
    @Test
    fun theTabletsTutorialGoesFromDragToTapToComplete() = MainScreen().use { screen ->
        screen.loadModel()
        var homeSet = false
        workerThread.post { YoModel.locationManager.setFixedHomeId(YoModel.locationManager.resolveHomeId()); homeSet = true }
        screen.waitFor { homeSet }
        GeneralOptions.isTutorialComplete = true
        GeneralOptions.isTutorialInspectorComplete = true
        GeneralOptions.markFeatureSeen(WelcomeGuide.FEATURE_ID)
        GeneralOptions.wasLandscapeButtonTapped = true
        // This has to be set before start; the test then expects the swipe tutorial, which it
        // waits for below.
        GeneralSettings.activitySessionCount = 15
        screen.start()
        val hud = screen.win.glView.hud
        // The tutorial counts as running while the HUD has a child named "finger".
        val running = { screen.onGl { hud.children.any { it.name == "finger" } } }
        // Posts down, move and up on the GL thread at the centre of the given object. The move
        // goes half of up and the release the full up, both higher on screen, because y falls as
        // up grows. An up of 0 makes a tap.
        fun touch(d: DisplayObject, up: Float) = screen.win.glThread.post {
            val p = d.localToGlobal(Point3(DisplayUtil.getWidthOf(d) / 2, DisplayUtil.getHeightOf(d) / 2))
            for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to up / 2, MotionEvent.ACTION_UP to up)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y - dy, 0), 0), 0)
            }
        }
        screen.waitFor { running() }
        val inspector = hud.inspectorFolderController.inspector
        // Dragging by the inspector's own top y ends the finger half the inspector's height below
        // the stage top, which is far enough to count as a swipe up.
        touch(inspector, screen.onGl { inspector.localToGlobal(Point3()).y })
        // Both the hidden HUD and the stored swipe-up flag must be set before the tap can finish
        // the tutorial.
        screen.waitFor { !UiOptions.hud.isVisible && GeneralOptions.wasHudSwipedUp }
        touch(hud.timeIndicatorController.getView(), 0f)
        screen.waitFor { !running() && GeneralOptions.isTutorialSwipeDownComplete && UiOptions.hud.isVisible }
    }
}
