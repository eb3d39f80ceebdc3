/*
 * Colour sheet that follows the sky colour. It uses the context's overcast colour when the sky is
 * overcast, and otherwise the sky part's colour at ratio 255. It subscribes to context changes
 * while on stage and recomputes on each change.
 */
package yo.lib.mp.gl.landscape.parts

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorSheet
import yo.lib.mp.gl.landscape.core.LandscapeView
import rs.lib.mp.pixi.getColor
import rs.lib.mp.pixi.setColor

class SkyTint(
    private val landscapeView: LandscapeView,
) : ColorSheet() {
    private val skyListener = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            updateColor()
        }
    }

    private fun updateColor() {
        val context = landscapeView.context
        val color = if (context.getWeather().sky.isOvercast) {
            context.skyColors.overcast
        } else {
            landscapeView.getSkyPart().getColorForRatio(255)
        }
        setColor(color)
    }

    /**
     * Subscribes and also recolours at once, so the tint is correct before any change event
     * arrives.
     */
    override fun doStageAdded() {
        val context = landscapeView.context
        context.onChange.add(skyListener)
        updateColor()
    }

    /**
     * Unsubscribing here stops a sheet that is off stage from reacting to context changes.
     */
    override fun doStageRemoved() {
        val context = landscapeView.context
        context.onChange.remove(skyListener)
    }
}
