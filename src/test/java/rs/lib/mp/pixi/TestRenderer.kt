package rs.lib.mp.pixi

/** A renderer without a GL surface, for the display tree of a stage under test. */
class TestRenderer : MpPixiRenderer("test") {
    override val isDrawNeeded: Boolean = false

    override fun onReset() {
    }

    override fun createSpriteBatch(): SpriteBatch = SpriteBatch(this)
}
