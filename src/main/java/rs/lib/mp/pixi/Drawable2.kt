package rs.lib.mp.pixi

/**
 * A display object that draws itself with its own GL calls instead of the batch renderer.
 */
interface Drawable2 {
    fun render(renderer: MpPixiRenderer)

    fun draw(renderer: MpPixiRenderer) = render(renderer)
}
