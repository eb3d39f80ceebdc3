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

    /** A long sound played through the media player from the file at path. */
    @JvmStatic
    fun createAmbientSound(manager: SoundManager, path: String): AmbientSound = MediaPlayerSound(manager, path)
}
