package render

import font.TextureFontManager
import rs.lib.mp.pixi.MpPixiRenderer

/** The font manager of one stage, drawing its glyphs into the stage's atlas. */
class DisplayRenderer(renderer: MpPixiRenderer) : TextureFontManager(renderer)
