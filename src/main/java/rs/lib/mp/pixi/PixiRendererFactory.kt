/*
 * Wraps the renderer in a DisplayRenderer, returned as FontManager.
 */
package rs.lib.mp.pixi

import render.DisplayRenderer
import text2.FontManager

object PixiRendererFactory {
    fun createDisplayRenderer(renderer: MpPixiRenderer): FontManager {
        return DisplayRenderer(renderer)
    }
}
