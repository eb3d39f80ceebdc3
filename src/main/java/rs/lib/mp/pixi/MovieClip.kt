/*
 * Shows one sub-texture at a time from a fixed frame array. frameIndex counts frames without
 * wrapping, while the texture shown is frameIndex modulo the frame count. gotoFrame jumps to a
 * frame and halts stepping.
 */
package rs.lib.mp.pixi

/**
 * frames must not be empty, since the sprite is built from frames[0].
 */
class MovieClip(
    val frames: Array<SubTexture>
) : TextureSprite(frames[0]) {

    var frameIndex: Int = 0
        private set

    private val frameStep: Int = 1

    private val looping: Boolean = true

    private var playing: Boolean = false

    val frameCount2: Int
        get() = frames.size

    init {
        isUpdateEnabled = true
    }

    override fun doUpdateTransform() {
        if (!playing) {
            return
        }

        val next = frameIndex + frameStep
        frameIndex = next
        if (!looping && next >= frames.size) {
            if (next > frames.size - 1) {
                gotoFrame(frames.size - 1)
            }
            return
        }

        // Wraps the frame count, so with 5 frames, next = 7 shows frames[2].
        val frame = next % frames.size
        setTextureChecked(frames[frame])
    }

    fun gotoFrame(index: Int) {
        playing = false
        frameIndex = index
        val i = index % frames.size
        setTextureChecked(frames[i])
    }

    fun stop() {
        playing = false
    }
}
