/*
 * Makes rain and snow sheets, each one a GL sheet drawing the given texture.
 */
package kc

import app.precip.GlRainSheet
import app.precip.GlSnowSheet
import app.precip.RainSheet
import app.precip.SnowSheet
import rs.lib.mp.pixi.Texture

/** Makes the sheets that draw the precipitation. */
object SheetFactory {
    fun createRainSheet(texture: Texture): RainSheet = GlRainSheet(texture)

    fun createSnowSheet(texture: Texture): SnowSheet = GlSnowSheet(texture)
}
