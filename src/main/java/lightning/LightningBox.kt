/*
 * Wraps one lightning sprite in a container that is positioned and scaled as one unit.
 */
package lightning

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite

class LightningBox(
    val body: TextureSprite
) : DisplayObjectContainer() {

    init {
        addChild(body)
    }
}
