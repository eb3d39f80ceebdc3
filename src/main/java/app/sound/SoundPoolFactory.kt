package app.sound

import sound.SoundManager

/** Makes the sound pools and the single sounds of the landscape parts. */
object SoundPoolFactory {
    @JvmStatic
    val instance: SoundPoolFactory get() = this

    @JvmStatic
    fun create(manager: SoundManager): SoundHandle = SoundHandle(manager)

    @JvmStatic
    fun create(manager: SoundManager, path: String): PlayableClip = SoundHandle.create(manager, path)

    /** A long sound played through the media player; the name is without its .ogg. */
    @JvmStatic
    fun createAmbientSound(manager: SoundManager, name: String): AmbientSound = AmbientSound.create(manager, name)
}
