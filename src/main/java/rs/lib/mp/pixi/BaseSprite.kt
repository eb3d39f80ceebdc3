package rs.lib.mp.pixi

/** A sized container that lays its sprites out again (updateLayout) whenever its size changes. */
open class BaseSprite : Group() {
    final override fun layout() {
        updateLayout()
    }

    protected open fun updateLayout() {
    }
}
