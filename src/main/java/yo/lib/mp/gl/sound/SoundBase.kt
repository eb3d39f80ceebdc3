/*
 * Base for sounds that share a SoundContext. It creates a pool for each instance and registers it
 * with the context for pausing and stopping.
 */
package yo.lib.mp.gl.sound

import app.sound.SoundHandle
import app.sound.SoundPoolFactory

open class SoundBase(protected var soundContext: SoundContext) {
    var pool: SoundHandle = SoundPoolFactory.create(soundContext.soundManager)

    init {
        soundContext.addPool(pool)
    }
}
