package water

import landscape.LandscapeContext

/**
 * What listens to the water of a landscape on a grid of columnCount x rowCount cells (the ocean
 * gives one from its scene data). The water layer switches it on while its liquid plays and
 * disposes it with itself.
 */
class WaterListener(val context: LandscapeContext, val columnCount: Int, val rowCount: Int) {
    private var active = false
    var isDisposed = false
        private set

    fun setActive(value: Boolean) {
        active = value && !isDisposed
    }

    fun isActive(): Boolean = active

    fun dispose() {
        active = false
        isDisposed = true
    }
}
