package yo.lib.gl.town.waitarea

import rs.lib.mp.pixi.ColorSheet
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A debug mark that shows where a wait area is: a red bar at (vectorX, vectorY), as wide as the
 * area, in vector units.
 */
class MarkPart(name: String) : LandscapePart(name) {
    private var vectorWidth = 0f
    private var bar: ColorSheet? = null

    fun setVectorWidth(value: Float) {
        vectorWidth = value
    }

    override fun doAttach() {
        val scale = vectorScale
        val bar = ColorSheet()
        bar.color = 0xff0000
        bar.setSize(vectorWidth * scale, 2 * scale)
        bar.x = vectorX * scale
        bar.y = vectorY * scale
        container.addChild(bar)
        this.bar = bar
    }

    override fun doDetach() {
        bar?.let { it.parent?.removeChild(it) }
        bar = null
    }
}
