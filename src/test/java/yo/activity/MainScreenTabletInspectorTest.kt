/*
 * Checks that the HUD swipe on a portrait tablet does not change the inspector's stored state.
 * With onboarding flags set and the clock fixed, the test waits for the swipe tutorial and a fully
 * open inspector. It drags the inspector upward, which hides the HUD and folds the folder. It then
 * taps the clock and checks that the inspector comes back fully open and showing the temperature.
 * The touch helper works like the landscape tutorial test's: a centred down, move and up, posted
 * to the GL thread.
 */
package yo.activity

import android.view.MotionEvent
import app.core2.workerThread
import app.gl.ShadowHeadlessGles
import app.onboarding.WelcomeGuide
import app.time.DateTimeUtil
import input.TouchEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import text2.TextField
import yo.host.HostApplication
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w720dp-h1280dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenTabletInspectorTest {
    @After
    fun tearDown() = DateTimeUtil.setOverrideDate(0)

    /**
     * On the portrait tablet the drag upwards on the open inspector folds it (not
     * stored) and hides the weather; the tap on the clock reveals it, and the inspector shows open
     * with its temperature, as stored.
     */
    @Test
    fun theRevealShowsTheInspectorAsStored() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 6, 15, 10, 0))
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
        val hud = screen.win.glView.hud
        val folder = hud.inspectorFolderController
        // The release lands up pixels above the object's centre, and the move lands half as far.
        // Passing 0 gives a tap in place.
        fun touch(d: DisplayObject, up: Float) = screen.win.glThread.post {
            val p = d.localToGlobal(Point3(DisplayUtil.getWidthOf(d) / 2, DisplayUtil.getHeightOf(d) / 2))
            for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to up / 2, MotionEvent.ACTION_UP to up)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y - dy, 0), 0), 0)
            }
        }
        // Walks the display tree depth first. A hidden object gives nothing, together with all its
        // children, so only visible text counts. Objects that are neither text fields nor
        // containers give nothing either.
        fun texts(d: DisplayObject): List<String> = if (!d.isVisible) emptyList() else if (d is TextField) listOf(d.text)
            else (d as? DisplayObjectContainer)?.children?.flatMap { texts(it) } ?: emptyList()
        // The drag must start from a fully shown inspector, or the check below could not tell a
        // restored open state from one that was never open.
        screen.waitFor { screen.onGl { hud.children.any { it.name == "finger" } && folder.inspectorView.isFullShown() } }
        // Dragging by the inspector's top y moves the finger up to about half its height below the
        // stage top.
        touch(folder.inspector, screen.onGl { folder.inspector.localToGlobal(Point3()).y })
        // The folder goes inactive when the inspector folds, and this fold must not be written to
        // the stored options.
        screen.waitFor { !UiOptions.hud.isVisible && screen.onGl { !folder.isActive() } }
        touch(hud.timeIndicatorController.getView(), 0f)
        screen.waitFor { UiOptions.hud.isVisible }
        // The three values are read together on the GL thread: the stored visibility, the full
        // display and a visible "26°" text anywhere in the inspector's view.
        val shown = screen.onGl { listOf(UiOptions.Hud.inspector.isVisible, folder.inspectorView.isFullShown(), "26°" in texts(folder.inspectorView)) }
        assertEquals(listOf(true, true, true), shown)
    }
}
