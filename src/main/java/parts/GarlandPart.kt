package parts

import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.floor

/**
 * A chasing garland: the piece at the path, shown while the garlands are up (the New Year
 * season); its bulbs (the children of the piece) light in turn, one group of every [row] at a
 * time, moving on [phaseStep] groups a second while the landscape plays.
 */
class GarlandPart(path: String) : LandscapePart(path) {
    private var row = 1
    var phaseStep = 1f
    private var phase = 0f
    private var ticking = false

    private val tickListener = EventListener<Event> {
        phase += phaseStep * context.ticker.deltaTime / 1000f
        updateBulbs()
    }

    fun setRow(value: Int) {
        row = value
    }

    override fun doAttach() {
        update()
        setTicking(isPlay)
    }

    override fun doDetach() {
        setTicking(false)
    }

    override fun doPlay(play: Boolean) {
        setTicking(play)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        update()
    }

    private fun setTicking(value: Boolean) {
        if (ticking == value) return
        ticking = value
        if (value) context.ticker.tickEvent.addListener(tickListener)
        else context.ticker.tickEvent.removeListener(tickListener)
    }

    private fun update() {
        val dob = dob ?: return
        dob.isVisible = context.holidays.garlandsVisible
        updateBulbs()
    }

    private fun updateBulbs() {
        val bulbs = dob as? DisplayObjectContainer ?: return
        if (!bulbs.isVisible || row < 1) return
        val lit = floor(phase).toInt()
        for (i in bulbs.children.indices) {
            bulbs.children[i].isVisible = (i + lit) % row == 0
        }
    }
}
