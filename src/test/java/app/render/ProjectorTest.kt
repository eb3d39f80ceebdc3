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
        // Near and far screen points of one ground line, the near one drawn 4 times larger.
        p.setPoints(1000f, 1100f, 1150f, 800f)
        p.ratio = 4f
        p.setBaseY(760f)
        assertEquals(1200f, p.centerX, 1e-3f)
        assertEquals(700f, p.horizon, 1e-3f)

        val actor = Actor2d(DisplayObjectContainer())
        actor.projector = p
        actor.worldZ = 2f
        actor.worldX = 1000f
        actor.worldY = 760f
        // Twice as far: half the distance to the vanishing point, half the size.
        assertEquals(1100f, actor.x, 1e-3f)
        assertEquals(730f, actor.y, 1e-3f)
        assertEquals(0.5f, actor.scaleX, 1e-4f)
        // The ground at that screen y lies at the actor's depth.
        assertEquals(2f, p.screenYToWorldZ(actor.y), 1e-4f)

        actor.setScreenX(1150f)
        assertEquals(1100f, actor.worldX, 1e-3f)
        assertEquals(1150f, actor.x, 1e-3f)

        p.setEnabled(false)
        assertEquals(1100f, p.projectX(1100f, 2f), 0f)
    }
}
