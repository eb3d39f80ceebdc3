/*
 * On attach, places one egg sprite inside the front land ground container, scaled to 0.65 of the
 * vector scale, at depth 200.
 */
package scenery2

import eggs.EggSprite
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import yo.lib.mp.gl.landscape.core.LandscapePart

class EggSpot: LandscapePart() {
    override fun doAttach() {
        val pelsaLix = context.pelsaLixModel
        val vectorScale = vectorScale
        // The cast fails if nothing is found at this path; SeasonLandscape adds FrontLandLayer,
        // which supplies it, before this part.
        val fland = DisplayUtil.getChildByPath(container, "frontLand_mc/ground_mc") as DisplayObjectContainer
        val egg = pelsaLix.getEgg(2)
        val sprite = EggSprite(egg, view)
        sprite.place(fland, 503.7f, 891.35f)
        sprite.scale = vectorScale * 0.65f
        sprite.rotation = 0f
        sprite.distance = 200f
        // Index 0 puts the sprite first among the ground's children.
        fland.addChildAt(sprite, 0)
    }

    override fun doDetach() {
    }
}
