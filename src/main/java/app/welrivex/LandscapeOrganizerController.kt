package app.welrivex

import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * A wind turbine far behind the station, named by its path: its "rotor" turns with the wind,
 * faster in a stronger wind.
 */
class LandscapeOrganizerController(path: String, distance: Float) : TappableGroundPart(path, distance) {
    private var rotor: DisplayObject? = null
    private var turnPerSecond = 0f

    private val tickListener = EventListener<Event> {
        val rotor = rotor ?: return@EventListener
        rotor.rotation = rotor.rotation + turnPerSecond * context.ticker.deltaMs / 1000f
    }

    override fun doAttach() {
        super.doAttach()
        rotor = container.getChildByNameOrNull("rotor")
        updateSpeed()
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        if (delta.all || delta.weather || delta.wind) updateSpeed()
    }

    /**
     * A turn a second in a 10 m/s wind, in the wind's direction.
     */
    private fun updateSpeed() {
        turnPerSecond = (context.getWindSpeed() / 10f * 2 * Math.PI).toFloat()
    }
}
