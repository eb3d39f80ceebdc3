package font

import rs.lib.mp.pixi.MpPixiRenderer
import text2.FontManager
import text2.FontStyle
import text2.FontStyleCache

/** Draws the glyphs of a renderer's fonts into its atlas texture. */
open class TextureFontManager(val renderer: MpPixiRenderer) : FontManager() {
    override fun createStyleCache(fontManager: FontManager, fontStyle: FontStyle): FontStyleCache =
        FontStyleCache(fontManager, fontStyle)
}
