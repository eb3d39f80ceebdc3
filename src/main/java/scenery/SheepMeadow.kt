/*
 * Places a flock of sheep, sized by RandomUtils.randomInt(15, 25), that walks inside one of two
 * polygon routes, and does so only outside winter. doStart must run before doAttach, because it
 * creates the projector that the flock and each sheep use. doAttach then picks the route, builds
 * the area and populates the flock through the inner factory. hasFlock records whether a flock was
 * built, so detach disposes it only in that case.
 */
package scenery

import geometry.PolygonBounds
import app.render.Projector
import random.RandomUtils
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.gl.effects.sheep.SheepArea
import yo.lib.gl.effects.sheep.SheepFlock
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.pixi.setScale
import rs.lib.mp.pixi.setTextureFlags

class SheepMeadow : LandscapePart("sheep") {
    private lateinit var flock: SheepFlock
    private lateinit var actorProjector: Projector
    private var hasFlock = false

    override fun doAttach() {
        if (this.context.landscapeInfo().seasonId == "winter") {
            return
        }
        hasFlock = true
        var pol = SHEEP_ROUTE_A
        // Route B is taken with probability 0.2, otherwise route A.
        if (Math.random() < 0.2) {
            pol = SHEEP_ROUTE_B
        }
        val bounds = PolygonBounds(pol)
        val area = SheepArea()
        area.outline = bounds
        flock = SheepFlock(this.landscape, this.container, area)
        flock.actorFactory = SheepActorFactory()
        flock.projector = this.actorProjector
        flock.vectorScale = this.vectorScale
        val sheepCount = RandomUtils.randomInt(15, 25)
        flock.populate(sheepCount)
    }

    override fun doDetach() {
        if (hasFlock) {
            flock.dispose()
            hasFlock = false
        }
    }

    override fun doStart() {
        val vectorScale = this.vectorScale
        val projector = Projector()
        actorProjector = projector

        val height = 400 * vectorScale
        projector.setViewport(868 * vectorScale, 600 * vectorScale, 910 * vectorScale, height)
        projector.farDistance = height
        projector.autoFit = false
    }

    private inner class SheepActorFactory : SheepFlock.ActorFactory {
        override fun create(): Sheep {
            // The cast throws if the key yields null or something other than a Sprite.
            val shape = buildDobForKeyOrNull("SheepShape") as Sprite
            shape.setTextureFlags(2)
            val sheep = Sheep(flock, view, shape)
            sheep.setScale(1f)
            sheep.projector = actorProjector
            return sheep
        }
    }

    companion object {
        /**
         * Flat x, y pairs: route A has five vertices, route B three.
         */
        private val SHEEP_ROUTE_A = doubleArrayOf(619.2, 910.2, 570.5, 934.65, 438.7, 915.2, 552.7, 884.7, 609.7, 875.2)
        private val SHEEP_ROUTE_B = doubleArrayOf(632.0, 859.5, 436.9, 908.25, 313.75, 872.0)
    }
}
