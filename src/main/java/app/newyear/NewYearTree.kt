package app.newyear

import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The New Year tree of a square, at its place in vector units ([vectorX], [vectorY]) and drawn at
 * [scale]; it stands while the holiday garlands are up.
 */
class NewYearTree(distance: Float, path: String, anchor: String?) : LandscapePart(path, anchor) {
    @JvmField
    var scale = 1f

    init {
        this.distance = distance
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
        dob.scaleX = scale
        dob.scaleY = scale
    }
}
