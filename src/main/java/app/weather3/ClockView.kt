/*
 * Draws a thin strip along the panel's bottom edge, sized by the stage's DPI scale once the view
 * is added.
 */
package app.weather3

import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class ClockView(private val panel: ClockPanel) : DisplayObjectContainer() {
    private lateinit var timeTop: ColorSheet
    private var topHeight = 0


    /**
     * Call only after doAdded, since timeTop is lateinit; the strip spans the panel width and its
     * top sits topHeight above the panel bottom.
     */
    fun layoutTimeTop() {
        timeTop.setX(0f)
        timeTop.width = panel.width.toFloat()
        timeTop.setY((panel.height - topHeight).toFloat())
    }

    override fun doAdded() {
        super.doAdded()

        // Two units times the DPI scale, truncated; a dpiScale of 1.5 gives 3.
        topHeight = (2 * this.requireStage().sceneTracker.dpiScale).toInt()

        timeTop = ColorSheet().apply {
            height = topHeight.toFloat()
        }
        addChild(timeTop)
    }

}
