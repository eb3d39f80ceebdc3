package yo.lib.mp.gl.landscape.actor

import landscape.LandscapeContext
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An actor of a landscape: placed in the world of its view (the view's projector turns its
 * world x, y, z into the screen), lit by the view's context and ticked by its ticker.
 */
open class LandscapeActor(@JvmField val landscapeView: LandscapeView, content: DisplayObject) : Actor2d(content) {
    @JvmField
    val context: LandscapeContext = landscapeView.context

    init {
        if (landscapeView.hasProjector()) {
            projector = landscapeView.projector
        }
        ticker = context.ticker
    }
}
