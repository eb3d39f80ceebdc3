package rs.lib.mp.pixi

/**
 * A display object with a size of its own that follows the stage it is on.
 */
interface StageAware {
    var width: Float
    var height: Float
    var isVisible: Boolean

    fun setSize(newWidth: Float, newHeight: Float)
}
