package sound

import app.sound.PlayableClip
import app.sound.SoundPoolFactory
import yo.lib.mp.gl.sound.SoundContext

/**
 * Makes a single clip of a landscape's sound context; its owner disposes it.
 */
object PlayableClipFactory {
    @JvmStatic
    fun create(soundContext: SoundContext, path: String): PlayableClip = SoundPoolFactory.create(soundContext.soundManager, path)
}
