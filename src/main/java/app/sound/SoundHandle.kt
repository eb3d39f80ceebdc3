package app.sound

import sound.SoundManager

/**
 * A pool of short sounds of a scene, played by path (relative to the manager's assets folder)
 * with a volume, a pan (-1 left .. 1 right) and a loop count. The companion makes single clips.
 */
class SoundHandle(val manager: SoundManager) {
    private var player = SoundPlayer(manager)
    private var stopped = false

    @JvmOverloads
    fun play(path: String, volume: Float, pan: Float, loop: Int = 0) {
        if (stopped) {
            player = SoundPlayer(manager)
            stopped = false
        }
        player.play(fullPath(manager, path), volume, pan, loop)
    }

    fun setPaused(paused: Boolean) = player.setPaused(paused)

    fun stop() {
        player.dispose()
        stopped = true
    }

    fun release() = player.dispose()

    companion object {
        private fun fullPath(manager: SoundManager, path: String) = manager.assetsPath + "/" + path

        /** A clip of its own pool, which it tears down when disposed. */
        @JvmStatic
        fun create(manager: SoundManager, path: String): PlayableClip =
            SoundPoolSound(SoundPlayer(manager), fullPath(manager, path)).also { it.isPoolOwner = true }

        @JvmStatic
        fun createClip(manager: SoundManager, path: String): PlayableClip = create(manager, path)

        @JvmStatic
        fun load(manager: SoundManager, path: String): PlayableClip = create(manager, path)
    }
}
