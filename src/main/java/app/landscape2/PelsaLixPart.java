/*
 * Landscape part that, when attached, places a sprite for egg 3 of the context's PelsaLix model
 * inside the container's beacon1_mc child.
 */
package app.landscape2;

import eggs.EggSprite;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixPart extends LandscapePart {

    @Override
    protected void doAttach() {
        PelsaLixModel model = getContext().getPelsaLixModel();
        float scale = getVectorScale();
        // The cast throws ClassCastException if the named child is not a DisplayObjectContainer.
        DisplayObjectContainer beacon = (DisplayObjectContainer)getContainer().getChildByName("beacon1_mc");

        Egg egg = model.getEgg(3);
        EggSprite eggSprite = new EggSprite(egg, getView());
        eggSprite.setPosition(beacon, 308.35f, 926.75f);
        // The 0.8 factor is multiplied by the vector scale, so a vector scale of 2 gives 1.6.
        eggSprite.setScale(0.8f * scale);
        eggSprite.distance = 50;
        // Index 0 puts the sprite first in the beacon's child list, ahead of its existing
        // children.
        beacon.addChildAt(eggSprite, 0);
    }

    public PelsaLixPart() {
        super();
    }

    @Override
    protected void doDetach() {
    }
}
