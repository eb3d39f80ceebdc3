/*
 * Colors one lantern's body for its distance and shows and colors its light only at night,
 * recomputing on attach and whenever the landscape context reports a full update or a light
 * change.
 */
package app.landscape2

import app.core2.logError
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class Lantern(distance: Float, path: String) : LandscapePart(path) {

    init {
        super.distance = distance
    }

    private fun update() {
        val night = context.astro.isNight()
        val light = container.getChildByNameOrNull("light_mc")
        val body = container.getChildByNameOrNull("body_mc")
        // Without a body the update logs and stops early, so the light's visibility is left
        // unchanged as well.
        if (body == null) {
            logError("Lantern body missing, path=" + path)
            return
        }
        setDistanceColorTransform(body, this.distance)
        light?.isVisible = night
        if (light != null && night) {
            setDistanceColorTransform(light, this.distance, "light")
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullUpdate || delta.lightChanged) {
            update()
        }
    }

    override fun doAttach() {
        update()
    }

    override fun doDetach() {

    }
}
