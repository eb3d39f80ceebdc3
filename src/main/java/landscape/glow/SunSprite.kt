/*
 * Holds the sun's two layers: a back taken from the moon_back region and a crown added after it.
 * Each is pivoted at its centre, so scaling and placement act around the middle. SunBox reaches
 * both through the getters to set their scale, colour transform and alpha.
 */
package landscape.glow

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.getHeight
import rs.lib.mp.pixi.getWidth
import rs.lib.mp.pixi.setPivotX
import rs.lib.mp.pixi.setPivotY
import rs.lib.mp.pixi.setScaleX
import rs.lib.mp.pixi.setScaleY

class SunSprite(atlas: TextureAtlas) : DisplayObjectContainer() {
    private val backSprite: Sprite
    private val crownSprite: Sprite

    init {
        name = "Sun"
        backSprite = Sprite(atlas.findRegion("moon_back"))
        backSprite.setPivotX(0.5f * backSprite.getWidth())
        backSprite.setPivotY(0.5f * backSprite.getHeight())
        backSprite.setScaleX(1f)
        backSprite.setScaleY(1f)
        addChild(backSprite)

        crownSprite = Sprite(atlas.findRegion("crown"))
        crownSprite.setPivotX(crownSprite.getWidth() / 2)
        crownSprite.setPivotY(crownSprite.getHeight() / 2)
        crownSprite.setScaleX(1f)
        crownSprite.setScaleX(1f)
        addChild(crownSprite)
    }


    fun getBackSprite(): Sprite {
        return backSprite
    }

    fun getCrownSprite(): Sprite {
        return crownSprite
    }
}
