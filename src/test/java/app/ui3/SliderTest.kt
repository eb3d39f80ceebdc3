package app.ui3

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer

@RunWith(RobolectricTestRunner::class)
class SliderTest {
    private class Touch(type: Int, x: Float) : DisplayEvent(type, x, 10f, 0L) {
        override fun getArgCount() = 0
        override fun getFloatArg(i: Int) = 0f
        override fun getIntArg(i: Int) = 0
        override fun getFloatArgAt(i: Int) = 0f
        override fun getIntArgAt(i: Int) = 0
        override fun getTargetCount() = 0
    }

    /** Only a press drags the value: a move that comes with none, before it or after its release, leaves it. */
    @Test
    fun aMoveWithoutAPressLeavesTheValue() {
        val stage = PixiStage(TestRenderer())
        val slider = Slider()
        stage.addChild(slider)
        slider.validate()

        // a pointer passing over the slider with nothing pressed
        stage.dispatchRsEvent(Touch(2, 100f), 0L)
        assertEquals(0f, slider.getValue())

        // pressed at a quarter of its 200 wide line and dragged to the middle
        stage.dispatchRsEvent(Touch(0, 50f), 0L)
        assertEquals(0.25f, slider.getValue())
        stage.dispatchRsEvent(Touch(2, 100f), 0L)
        assertEquals(0.5f, slider.getValue())
        stage.dispatchRsEvent(Touch(1, 100f), 0L)

        // after the release the pointer moves on over it
        stage.dispatchRsEvent(Touch(2, 150f), 0L)
        assertEquals(0.5f, slider.getValue())
    }

    /** Taken off the stage and put back, the slider draws one line and one thumb, not a copy each time. */
    @Test
    fun aSliderPutBackOnTheStageDrawsOneLineAndOneThumb() {
        val stage = PixiStage(TestRenderer())
        val slider = Slider()
        stage.addChild(slider)
        assertEquals(2, slider.children.size)

        stage.removeChild(slider)
        stage.addChild(slider)
        assertEquals(2, slider.children.size)
    }
}
