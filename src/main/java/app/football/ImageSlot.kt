/*
 * Holds one texture sprite with a float threshold that defaults to 0.001.
 */
package app.football

import rs.lib.mp.pixi.TextureSprite

class ImageSlot {
    lateinit var image: TextureSprite;
    var threshold = 0.001f
}
