package effect

import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The holiday lights hung on a house: the piece at [path] is shown while the town has its
 * garlands up (the New Year season), with [particleCount] bulbs of the given size ([scale]) and
 * glow ([alpha]) on the given layer.
 */
class GarlandEffect(path: String) : LandscapePart(path) {
    @JvmField
    var particleCount = 1000
    @JvmField
    var alpha = 1f
    @JvmField
    var scale = 1f
    private var layer = 0

    fun setLayer(value: Int) {
        layer = value
    }

    override fun doAttach() {
        update()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        update()
    }

    private fun update() {
        val dob = dob ?: return
        dob.isVisible = context.holidays.garlandsVisible
        dob.alpha = alpha
    }
}
