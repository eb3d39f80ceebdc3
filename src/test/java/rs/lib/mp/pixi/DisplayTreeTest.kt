/*
 * Tests the display tree: reparenting, stage membership with its added and removed events, the
 * current stage, and mapping local to global coordinates. It also checks which object a press goes
 * to. Objects are DisplayObjectContainer and ColorSheet nodes under a PixiStage backed by
 * TestRenderer, and presses enter through dispatchRsEvent.
 */
package rs.lib.mp.pixi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener

@RunWith(RobolectricTestRunner::class)
class DisplayTreeTest {
    /**
     * A DisplayEvent that carries only a type and a position; every argument and target count is
     * zero.
     */
    private class Press(type: Int, x: Float, y: Float) : DisplayEvent(type, x, y, 0L) {
        override fun getArgCount() = 0
        override fun getFloatArg(i: Int) = 0f
        override fun getIntArg(i: Int) = 0
        override fun getFloatArgAt(i: Int) = 0f
        override fun getIntArgAt(i: Int) = 0
        override fun getTargetCount() = 0
    }

    @Test
    fun childrenMoveBetweenParentsAndFollowTheStage() {
        val stage = PixiStage(TestRenderer())
        val a = DisplayObjectContainer()
        val b = DisplayObjectContainer()
        val child = ColorSheet()
        val events = ArrayList<String>()
        child.onAddedToStage.addListener(EventListener { events.add("added") })
        child.onRemovedFromStage.addListener(EventListener { events.add("removed") })

        a.addChild(child)
        assertSame(a, child.parent)
        assertNull(child.stage)
        stage.addChild(a)
        assertSame(stage, child.stage)

        // Adding to b takes the child out of a first; b is not on the stage yet, so the child
        // leaves the stage and gets its first removed event.
        b.addChild(child)
        assertSame(b, child.parent)
        assertTrue(a.children.isEmpty())
        assertNull(child.stage)

        stage.addChild(b)
        b.removeChild(child)
        assertNull(child.parent)
        assertNull(child.stage)
        // One added and one removed event for each time the child joined and then left the stage,
        // through a and then through b.
        assertEquals(listOf("added", "removed", "added", "removed"), events)
    }

    @Test
    fun disposingAnOlderStageKeepsTheNewerOneCurrent() {
        val old = PixiStage(TestRenderer())
        val stage = PixiStage(TestRenderer())
        // Disposing a stage that is no longer current must leave PixiStage.current on the stage
        // built after it.
        old.dispose()
        assertSame(stage, PixiStage.current)
    }

    @Test
    fun boundsComposeParentTransforms() {
        val root = DisplayObjectContainer()
        val parent = DisplayObjectContainer()
        root.addChild(parent)
        parent.x = 100f
        parent.scale = 2f
        val child = ColorSheet()
        child.x = 10f
        child.y = 5f
        parent.addChild(DisplayObjectContainer().also { it.addChild(child) })

        // Worked: (1,1) plus the child's (10,5) gives (11,6); the wrapper adds nothing; the
        // parent's scale of 2 makes (22,12); its x of 100 then gives (122,12).
        val p = child.localToGlobal(Point3(1f, 1f))
        assertEquals(122f, p.x, 1e-4f)
        assertEquals(12f, p.y, 1e-4f)
        // The origin maps to (120,10), and the 4 by 3 size doubles to 8 by 6 under the parent's
        // scale.
        val r = child.rectLocalToGlobal(Rectangle(0f, 0f, 4f, 3f))
        assertEquals(120f, r.x, 1e-4f)
        assertEquals(8f, r.width, 1e-4f)
        assertEquals(6f, r.height, 1e-4f)
    }

    @Test
    fun pressGoesToTopmostInteractiveObjectAndStaysWithIt() {
        val stage = PixiStage(TestRenderer())
        val bottom = ColorSheet().apply { setSize(100f, 100f); isInteractive = true }
        val top = ColorSheet().apply { x = 50f; setSize(100f, 100f); isInteractive = true }
        val hidden = ColorSheet().apply { setSize(200f, 200f); isInteractive = true; isVisible = false }
        stage.addChild(bottom)
        stage.addChild(top)
        stage.addChild(hidden)
        val got = ArrayList<String>()
        bottom.onMotion.addListener(EventListener { got.add("bottom") })
        top.onMotion.addListener(EventListener { got.add("top " + top.isHit) })

        // At x 60 both sheets are hit, and top, added later, wins. The next two events stay with
        // top even at x 20, where its isHit is false. A new press at x 20 then reaches bottom. The
        // invisible sheet covers all of these points yet is never hit.
        stage.dispatchRsEvent(Press(0, 60f, 10f), 0L)
        stage.dispatchRsEvent(Press(2, 20f, 10f), 0L)
        stage.dispatchRsEvent(Press(1, 20f, 10f), 0L)
        stage.dispatchRsEvent(Press(0, 20f, 10f), 0L)

        assertEquals(listOf("top true", "top false", "top false", "bottom"), got)
        assertFalse(hidden.isHit)
    }
}
