/*
 * Landscape part at parallax distance 1000. On attach it places two egg sprites from the context's
 * PelsaLixModel onto the container's "ground_mc" child at fixed coordinates, both scaled to 0.65
 * of the vector scale.
 */
package app.syvezo;

import eggs.EggSprite;

import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.model.landscape.pelsaLix.Egg;
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel;

public final class PelsaLixLandscape extends LandscapePart {
    public PelsaLixLandscape() {
        super((String) null, null);
        setParallaxDistance(1000f);
    }

    @Override
    protected void doAttach() {
        // The container must already hold a child named ground_mc, and the cast assumes that child
        // is a DisplayObjectContainer.
        DisplayObjectContainer ground =
                (DisplayObjectContainer) getContainer().getChildByName("ground_mc");

        PelsaLixModel model = getContext().getPelsaLixModel();
        float vectorScale = getVectorScale();

        // Reads eggs 0 and 1 by index. The first lies rotated a quarter turn (PI/2) at distance
        // 40, and the second stands upright at distance 1000.
        Egg firstEgg = model.getEgg(0);

        EggSprite firstSprite = new EggSprite(firstEgg, getView());
        firstSprite.place(ground, 478.4f, 903.65f);
        float scale = vectorScale * 0.65f;
        firstSprite.setScale(scale);

        firstSprite.setRotation((float) (Math.PI / 2f));
        firstSprite.distance = 40f;

        ground.addChild(firstSprite);

        Egg secondEgg = model.getEgg(1);

        EggSprite secondSprite = new EggSprite(secondEgg, getView());
        secondSprite.place(ground, 580f, 860f);
        secondSprite.setScale(scale);

        secondSprite.setRotation(0f);
        secondSprite.distance = 1000f;

        ground.addChild(secondSprite);
    }


    @Override
    protected void doDetach() {
    }
}
