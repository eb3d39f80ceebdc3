package landscape

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dScript

/**
 * A script that drives a plane's actor frame by frame: while it runs and plays, each tick of the
 * landscape's ticker reaches doTick; lastTime is the subclass's clock.
 */
open class PlaneBehavior(val plane: Plane) : Actor2dScript(plane.actor) {
    protected var lastTime = 0L

    private val tickListener = EventListener<rs.lib.mp.event.Event> { e ->
        if (isRunning && isPlay()) doTick(e)
    }

    init {
        val ticker = plane.context.ticker
        onStartSignal.addListener { ticker.tickEvent.addListener(tickListener) }
        onFinishSignal.addListener { ticker.tickEvent.removeListener(tickListener) }
    }

    protected open fun doTick(e: rs.lib.mp.event.Event?) {}
}
