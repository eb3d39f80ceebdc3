/*
 * Ground part for the terminal clip, placed at distance 280 and carrying a LocationLabel child;
 * each update tints its clips for that distance and toggles the lights by time of day.
 */
package terminal

import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class TerminalPart : TappableGroundPart("terminal_mc", 280f) {

    init {
        add(LocationLabel())
    }

    /**
     * Tints the whole container as ground when body_mc is missing. lights_mc is visible only at
     * night, and the early return by day skips its tint.
     */
    override fun doUpdate() {
        val isNight = context.isNight
        val bodyMc = container.getChildByNameOrNull("body_mc")
        // Snow is only colored when the body clip exists
        if (bodyMc != null) {
            val snowMc = container.getChildByNameOrNull("snow_mc")
            if (snowMc != null) {
                setDistanceColorTransform(snowMc, 280f, "snow")
            }
        }
        setDistanceColorTransform(bodyMc ?: container, 280f, "ground")

        val lightMc = container.getChildByName("lights_mc")
        lightMc.isVisible = isNight
        if (!isNight) return

        setDistanceColorTransform(lightMc, 280f, "light")
    }

    companion object {
    }
}
