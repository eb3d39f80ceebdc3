package yo.lib.gl.effects.building

import rs.lib.mp.pixi.DisplayObject
import yo.lib.gl.effects.building.lights.BuildingLights

/**
 * A building of a city landscape: its body as drawn in the landscape, and the window lights shown
 * over it (placed at the body's position, just above it).
 */
class Building(@JvmField val dob: DisplayObject, @JvmField val lights: BuildingLights) {

    init {
        val parent = dob.parent
        if (parent != null) {
            lights.x = dob.x
            lights.y = dob.y
            parent.addChildAt(lights, parent.children.indexOf(dob) + 1)
        }
    }

    /**
     * Takes the lights off the display and disposes them; the body stays in the landscape.
     */
    fun dispose() {
        lights.parent?.removeChild(lights)
        lights.dispose()
    }
}
