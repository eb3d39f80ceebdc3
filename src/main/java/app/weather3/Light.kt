package app.weather3

/**
 * A view that the invalidate-all actions lay out anew: prepareInvalidate readies its state, then
 * invalidateAll invalidates it and everything within it.
 */
interface Light {
    fun prepareInvalidate()

    fun invalidateAll()
}
