package app.animation

/**
 * An animation of some properties between their current and target values: update (or animate)
 * takes the progress, 0 at the start and 1 at the end.
 */
abstract class Material {
    abstract fun update(progress: Float)

    fun animate(progress: Float) = update(progress)

    fun setProgress(progress: Float) = update(progress)
}
