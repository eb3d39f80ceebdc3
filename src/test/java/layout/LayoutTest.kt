/*
 * Checks layout by its results. A LayoutContainer on a stage is counted for how often it
 * initializes and lays out. HorizontalLayout is checked for where it places two sized items in a
 * frame. Button2 is checked for its size when sized to its icon and padding, and for where it puts
 * the icon at a fixed width.
 */
package layout

import android.os.Looper
import app.graphics.Frame
import app.graphics.HorizontalLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    /**
     * Box counts its doInit and doLayout calls, so the test can check how often each one runs.
     */
    private class Box : LayoutContainer() {
        var inits = 0
        var layouts = 0

        override fun doInit() {
            inits++
        }

        override fun doLayout() {
            layouts++
        }
    }

    @Test
    fun containerStartsOnceAndLaysOutWhenSized() {
        val stage = PixiStage(TestRenderer())
        val box = Box()
        stage.addChild(box)
        shadowOf(Looper.getMainLooper()).idle()
        // On the stage but with no size yet, the box has not laid out.
        assertEquals(0, box.layouts)

        // Two size changes before idling lead to a single layout, and removing the box and adding
        // it again starts it neither a second time nor lays it out again: one init, one layout.
        box.setSize(40f, 20f)
        box.setSize(50f, 20f)
        shadowOf(Looper.getMainLooper()).idle()
        stage.removeChild(box)
        stage.addChild(box)

        assertEquals(1, box.inits)
        assertEquals(1, box.layouts)
    }

    @Test
    fun rowPlacesItemsAfterEachOtherAndCentresThem() {
        val items = arrayListOf<DisplayObject>(
            ColorSheet().apply { setSize(10f, 4f) },
            ColorSheet().apply { setSize(20f, 8f) },
        )
        val row = HorizontalLayout()
        row.setItemSpacing(5f)
        row.setCrossAlignment(2)
        row.setMainAlignment(6)
        val frame = Frame().apply { width = 45f; height = 10f }

        val bounds = row.transform(items, frame, null)

        // Worked numbers: the widths 10 + 5 spacing + 20 give 35; the frame is 45 wide, so the
        // first item starts at 5 and the second at 5 + 10 + 5 = 20.
        assertEquals(35f, bounds.right, 0f)
        assertEquals(5f, items[0].x, 0f)
        assertEquals(20f, items[1].x, 0f)
        // Centred in a height of 10: (10 - 4) / 2 = 3 and (10 - 8) / 2 = 1.
        assertEquals(3f, items[0].y, 0f)
        assertEquals(1f, items[1].y, 0f)
    }

    @Test
    fun buttonSizesToItsIconAndPaddingOrCentresItInAFixedWidth() {
        val stage = PixiStage(TestRenderer())
        val icon = ColorSheet().apply { setSize(10f, 6f) }
        val button = Button2()
        button.setIcon(icon)
        button.setPaddingLeft(4f)
        button.setPaddingRight(4f)
        button.setPaddingTop(2f)
        button.setPaddingBottom(2f)
        button.setSizeToContent(true)
        stage.addChild(button)
        // A box lays out once it has been given a size.
        button.setSize(1f, 1f)
        button.validate()
        // Sized to content: width 10 + 4 + 4 = 18, height 6 + 2 + 2 = 10, with the icon placed at
        // the left and top padding, 4 and 2.
        assertEquals(18f, button.width, 0f)
        assertEquals(10f, button.height, 0f)
        assertEquals(4f, icon.x, 0f)
        assertEquals(2f, icon.y, 0f)

        button.setSizeToContent(false)
        button.setButtonWidth(30f)
        button.validate()
        assertEquals(30f, button.width, 0f)
        // At a fixed width of 30 the height stays at 10 and the 10-wide icon is centred: (30 - 10)
        // / 2 = 10.
        assertEquals(10f, icon.x, 0f)
    }
}
