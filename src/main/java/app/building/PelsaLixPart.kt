package app.building

import eggs.EggSprite
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

/** The town's egg of the egg hunt (egg 6), in its second line between the first line's houses. */
class PelsaLixPart : LandscapePart() {
    override fun doAttach() {
        val model = context.pelsaLixModel
        val secondLine = container.getChildByName("secondLine") as DisplayObjectContainer

        val eggSprite = EggSprite(model.getEgg(6), view)
        eggSprite.place(secondLine, 310f, 900f)
        eggSprite.scale = 0.8f * vectorScale
        // The street's distance, so that the egg is lit like the street by day and at night.
        eggSprite.distance = 400f
        secondLine.addChild(eggSprite)
    }
}
