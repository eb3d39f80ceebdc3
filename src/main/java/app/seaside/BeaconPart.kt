/*
 * Builds a BeaconLight from the lamp and ray sprites when the part attaches. The light is shown
 * only at night and tinted for the part's distance, and while the landscape plays it turns on
 * every ticker tick. setTicking adds or removes the tick listener only when the play state really
 * changes. On detach, ticking stops before the light is removed and disposed.
 */
package app.seaside

import landscape.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The lighthouse beacon of the seaside bay: at night its beam turns while the landscape plays;
 * offset is the beam's starting angle in degrees.
 */
class BeaconPart : LandscapePart("beacon_mc") {
    var offset = 0f
    private var light: BeaconLight? = null
    private var ticking = false

    /**
     * Advances the beam by the ticker's frame time. Once the light is gone this does nothing.
     */
    private val tickListener = EventListener<Event> {
        light?.tick(context.ticker.deltaTime)
    }

    override fun doAttach() {
        // If either sprite is missing from the art, no light is built, and update and ticking then
        // do nothing.
        val lamp = buildDobForKeyOrNull("BeaconLight_Lamp") as? TextureSprite ?: return
        val ray = buildDobForKeyOrNull("BeaconLight_Ray") as? TextureSprite ?: return
        val beacon = BeaconLight(lamp, ray)
        beacon.setVectorScale(vectorScale)
        beacon.setAngle(offset)
        container.addChild(beacon)
        light = beacon
        // Visibility and tint are set before the first tick, and ticking follows the current play
        // state, as doPlay does later.
        update()
        setTicking(isPlay)
    }

    override fun doDetach() {
        // Stopping the ticks first keeps the listener from calling tick on a light that is being
        // disposed.
        setTicking(false)
        light?.let {
            it.parent?.removeChild(it)
            it.dispose()
        }
        light = null
    }

    override fun doPlay(play: Boolean) {
        setTicking(play)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) update()
    }

    private fun setTicking(value: Boolean) {
        // Without this guard, repeated calls would add the listener twice or remove one that was
        // never added.
        if (ticking == value) return
        ticking = value
        if (value) context.ticker.tickEvent.addListener(tickListener)
        else context.ticker.tickEvent.removeListener(tickListener)
    }

    private fun update() {
        val beacon = light ?: return
        beacon.isVisible = context.isNight
        context.updateColorTransform(beacon.ctv, distance, "light")
        beacon.ctvUpdated()
    }
}
