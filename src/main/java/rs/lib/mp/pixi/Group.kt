package rs.lib.mp.pixi

/**
 * A container with a size of its own: NaN until set, and each change of size lays it out again.
 */
open class Group : DisplayObjectContainer(), Sizable {
    private var groupWidth = Float.NaN
    private var groupHeight = Float.NaN

    override var width: Float
        get() = groupWidth
        set(value) {
            setSize(value, groupHeight)
        }

    override var height: Float
        get() = groupHeight
        set(value) {
            setSize(groupWidth, value)
        }

    open fun setSize(width: Float, height: Float) {
        if (groupWidth == width && groupHeight == height) return
        groupWidth = width
        groupHeight = height
        layout()
    }

    open fun layout() {
    }
}
