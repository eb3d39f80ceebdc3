/*
 * Recolors a beacon's grass, body and light for the part's distance each time it updates, and
 * shows the light only at night.
 */
package app.landscape2

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class BeaconPart(path: String, distance: Float) : TappableGroundPart(path, distance) {

    override fun doUpdate() {
        val isNight = context.astro.isNight()
        val grass = container.getChildByNameOrNull("grass_mc") as TextureSprite?
        if (grass != null) {
            setDistanceColorTransform(grass, distance, "ground")
        }
        val beacon = container.getChildByNameOrNull("beacon_mc") as DisplayObjectContainer?
        if (beacon != null) {
            // Unlike grass and light, body_mc is looked up with getChildByName rather than the
            // OrNull variant.
            val body = beacon.getChildByName("body_mc")
            setDistanceColorTransform(body, this.distance, "ground")
            var light = beacon.getChildByNameOrNull("light_mc") as TextureSprite?
            light?.isVisible = isNight
            // At night checkNotNull throws IllegalStateException if light_mc is missing; by day
            // the hidden light keeps its last color transform.
            if (isNight) {
                setDistanceColorTransform(checkNotNull(light), this.distance, "light")
            }
        }
    }
}
