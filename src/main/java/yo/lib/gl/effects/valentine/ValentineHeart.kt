/*
 * Switches a heart clip between its lit and unlit artwork and tints the visible parts to match the
 * landscape lighting at myDistance. attach looks up the three named children and subscribes to the
 * landscape context's delta events, and each event then re-reads the light state and recolors.
 * attach must run before any event arrives, since the children are lateinit, and detach
 * unsubscribes.
 */
package yo.lib.gl.effects.valentine

import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ValentineHeart(
    private val landscapeContext: LandscapeContext,
    private val myDistance: Float
) {
    lateinit var container: DisplayObjectContainer
    private lateinit var on: DisplayObject
    private lateinit var off: DisplayObject
    private lateinit var glow: DisplayObject

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            // When lit, on and glow both show and share one color transform taken from on; when
            // unlit only off is shown and recolored, so hidden children keep their last tint.
            val lit = landscapeContext.lightState.isOn()
            on.isVisible = lit
            glow.isVisible = lit
            off.isVisible = !lit
            if (lit) {
                val colorTransform = on.requestColorTransform()
                landscapeContext.applyLightTransform(colorTransform, myDistance, "light")
                on.setColorTransform(colorTransform)
                on.applyColorTransform()
                glow.setColorTransform(colorTransform)
                glow.applyColorTransform()
            } else {
                val colorTransform = off.requestColorTransform()
                landscapeContext.applyLightTransform(colorTransform, myDistance, "light")
                off.setColorTransform(colorTransform)
                off.applyColorTransform()
            }
        }
    }

    fun attach(container: DisplayObjectContainer) {
        this.container = container
        on = container.getChildByName("light_on")
        off = container.getChildByName("light_off")
        glow = container.getChildByName("glow")
        landscapeContext.deltaEvents.add(onLandscapeContextChange)
    }

    fun detach() {
        landscapeContext.deltaEvents.remove(onLandscapeContextChange)
    }
}
