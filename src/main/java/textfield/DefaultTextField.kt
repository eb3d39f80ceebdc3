package textfield

import rs.lib.mp.pixi.PixiStage
import text2.FontManager
import text2.FontStyle
import text2.TextField

/**
 * An empty text field in the given style; without a font manager it draws its glyphs through the
 * font manager of the stage of the calling thread.
 */
class DefaultTextField(fontManager: FontManager, style: FontStyle) : TextField(fontManager, "", style) {
    constructor(style: FontStyle) : this(PixiStage.current.rendererHelper, style)
}
