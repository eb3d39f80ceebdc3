package decor

import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.ColorSheet
import yo.lib.mp.gl.landscape.core.LandscapeHost

/**
 * Fills the strip under the shifted landscape (the room of the system bars) so that no empty
 * surface shows there. A plain dark sheet stands in for the landscape's own ground.
 */
class LandscapeDecorator : LayoutBox() {
    private val sheet = ColorSheet()
    private var host: LandscapeHost? = null

    /** The landscape's y where the strip begins. */
    var baseY = 0f

    init {
        sheet.name = "decorator"
        sheet.color = 0xff202020.toInt()
        addChild(sheet)
    }

    fun attachHost(host: LandscapeHost) {
        this.host = host
    }

    override fun doLayout() {
        sheet.setSize(width, height)
    }
}
