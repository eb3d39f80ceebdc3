/*
 * A Robolectric test of MomentView's page dragging. Pages is a minimal MomentView whose content
 * root is a DigitalClockWidget; its root wrapper throws if it is ever built. The view's
 * layoutState gets 3 pages, each 100 wide, with a gap of 10, so page 1 rests at position -110.
 * Touch events go straight to motion() as a sequence of type 0, then 2, then 1. The test checks
 * the position, the current page and layoutFlags during and after each drag.
 */
package app.moment.view

import app.ui3.DigitalClockWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer
import text2.TextField
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class MomentViewTest {
    private class Touch(type: Int, x: Float) : DisplayEvent(type, x, 0f, 0L) {
        override fun getArgCount() = 0
        override fun getFloatArg(i: Int) = 0f
        override fun getIntArg(i: Int) = 0
        override fun getFloatArgAt(i: Int) = 0f
        override fun getIntArgAt(i: Int) = 0
        override fun getTargetCount() = 0
    }

    private class Pages(model: MomentModel) : MomentView(model) {
        /**
         * error() throws, so this test only passes if the view never builds its root wrapper.
         */
        override fun createRootWrapper(): TextField = error("not shown")
        override fun createContentRoot(): DigitalClockWidget = DigitalClockWidget(momentModel.moment)
        override fun updateContent() {}
    }

    @Test
    fun dragSettlesOnTheNearestPageAndFlagsTheViewMeanwhile() {
        val stage = PixiStage(TestRenderer())
        val view = Pages(MomentModel(Location(YoModel.locationManager, "test"), "test"))
        stage.addChild(view)
        val pages = view.layoutState
        pages.setPageCount(3)
        pages.setPageWidth(100f)
        pages.setPageGap(10f)

        view.motion(Touch(0, 200f))
        // Moving from x 200 to x 130 is a shift of -70, and the content follows it.
        view.motion(Touch(2, 130f))
        // While the finger moves the content, the view is not where its layout puts it.
        assertEquals(1, view.layoutFlags)
        assertEquals(-70f, pages.getPosition(), 0f)
        view.motion(Touch(1, 130f))

        assertEquals(0, view.layoutFlags)
        // On release, -70 is 40 away from page 1 at -110 and 70 away from page 0 at 0, so the view
        // settles on page 1.
        assertEquals(1, pages.getCurrentPage())
        assertEquals(-110f, pages.getPosition(), 0f)

        // A long drag to the right stops at the first page.
        view.motion(Touch(0, 0f))
        // From -110, a +500 drag would reach 390, beyond the first page, so the view settles at
        // page 0, position 0.
        view.motion(Touch(2, 500f))
        view.motion(Touch(1, 500f))
        assertEquals(0, pages.getCurrentPage())
        assertEquals(0f, pages.getPosition(), 0f)
    }
}
