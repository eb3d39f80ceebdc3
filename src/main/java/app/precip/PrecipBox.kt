/*
 * Holds one rain box and one snow box, adds both to the container on attach, and passes them the
 * landscape's play state and view size.
 */
package app.precip

import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContext

class PrecipBox(context: LandscapeContext) : LandscapePart() {

    private val rainBox = RainBox(context)
    private val snowBox = SnowBox(context)

    init {
        name = "precipBox"
    }

    override fun doAfterAttach() {
        super.doAfterAttach()
        container.addChild(rainBox)
        container.addChild(snowBox)
        rainBox.setPlay(isPlay)
        snowBox.setPlay(isPlay)
    }

    override fun doDetach() {
        rainBox.setPlay(false)
        snowBox.setPlay(false)
    }

    override fun doLayout() {
        val width = landscape.viewWidth()
        val height = landscape.viewHeight()
        // -1 means the view size is not known yet, so layout is skipped.
        if (width == -1 || height == -1) return
        snowBox.setSize(width.toFloat(), height.toFloat())
        rainBox.setSize(width.toFloat(), height.toFloat())
    }

    /**
     * Both boxes follow isPlay rather than the play argument.
     */
    override fun doPlay(play: Boolean) {
        rainBox.setPlay(isPlay)
        snowBox.setPlay(isPlay)
    }
}
