package app.render

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class ProjectorTest {
    @Test
    fun actorWorldAndScreenRoundTrip() {
        val p = Projector()
        // The ground's screen y at two depths (as the town and the station set it): 1200 at 800, 1100 at 1000.
        p.setPoints(1200f, 800f, 1100f, 1000f)
        p.setBaseY(800f)
        assertEquals(700f, p.horizon, 1e-3f)

        val actor = Actor2d(DisplayObjectContainer())
        actor.projector = p
        actor.worldZ = 1600f
        actor.worldX = 1000f
        // World y 0 is the ground: twice as far as the base, half way to the horizon, half the size.
        assertEquals(1000f, actor.x, 1e-3f)
        assertEquals(950f, actor.y, 1e-3f)
        assertEquals(0.5f, actor.scaleX, 1e-4f)
        // The ground at that screen y lies at the actor's depth.
        assertEquals(1600f, p.screenYToWorldZ(actor.y), 1e-2f)
        actor.worldY = -20f
        assertEquals(940f, actor.y, 1e-3f)

        actor.setScreenX(1150f)
        assertEquals(1150f, actor.worldX, 1e-3f)
        assertEquals(1150f, actor.x, 1e-3f)

        // Off (the town), the ground line stays and sizes do not change with depth.
        p.setEnabled(false)
        assertEquals(950f, p.projectY(0f, 1600f), 1e-3f)
        assertEquals(1f, p.scaleAt(1600f), 0f)
        // Depth 0 is no depth: drawn as is (a man in a door's clip).
        assertEquals(50f, p.projectY(50f, 0f), 0f)
    }

    @Test
    fun oceanLifeOnTheWater() {
        // As the ocean sets it: the bottom at depth 50, the water from its horizon 1400 down to
        // the view's bottom 1900 (OceanLifePart.doLayout).
        val p = Projector()
        p.setDistance(50f)
        p.setFieldOfView(25f)
        p.setViewport(0f, 1400f, 1000f, 500f)
        p.horizon = 1400f
        val actor = Actor2d(DisplayObjectContainer())
        actor.projector = p
        actor.worldZ = 50f
        // World y 0 is the water: the nearest life at the view's bottom, at its art's size.
        assertEquals(1900f, actor.y, 1e-3f)
        assertEquals(1f, actor.scaleX, 1e-4f)
        actor.worldZ = 250f
        assertEquals(1500f, actor.y, 1e-3f)
        assertEquals(0.2f, actor.scaleX, 1e-4f)
        actor.worldX = 1000f
        assertEquals(600f, actor.x, 1e-3f)
    }
}
