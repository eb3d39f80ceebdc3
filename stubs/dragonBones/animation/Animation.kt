// Stand-in for the DragonBones runtime's animation player (an outside skeletal-animation engine
// that no registry serves): with no key frames it only keeps the clip's time, a clip lasting
// CLIP_LENGTH_MS; each loop sends "loopComplete", and the end of a counted play "complete".
package dragonBones.animation

import dragonBones.Armature
import dragonBones.events.AnimationEvent

class Animation(private val armature: Armature) {
    var timeScale = 1f
    var lastAnimationName: String? = null
        private set
    var isPlaying = false
        private set
    /** The state of the clip that plays now (this player, as it plays one clip at a time). */
    val state: Animation? get() = if (lastAnimationName != null) this else null
    private var position = 0f
    private var playTimes = 0
    private var loops = 0

    @JvmOverloads
    fun gotoAndPlay(name: String?, playTimes: Int = 0) {
        lastAnimationName = name
        position = 0f
        loops = 0
        this.playTimes = playTimes
        isPlaying = true
    }

    @JvmOverloads
    fun gotoAndStop(name: String?, time: Float = 0f) {
        lastAnimationName = name
        position = time * 1000
        isPlaying = false
    }

    fun play() {
        isPlaying = true
    }

    fun stop() {
        isPlaying = false
    }

    fun advanceTime(deltaMs: Long) {
        if (!isPlaying) return
        position += deltaMs * timeScale
        while (isPlaying && position >= CLIP_LENGTH_MS) {
            position -= CLIP_LENGTH_MS
            loops++
            if (playTimes > 0 && loops >= playTimes) {
                isPlaying = false
                position = CLIP_LENGTH_MS
                armature.dispatchEvent(AnimationEvent(AnimationEvent.COMPLETE, lastAnimationName))
                return
            }
            armature.dispatchEvent(AnimationEvent(AnimationEvent.LOOP_COMPLETE, lastAnimationName))
        }
    }

    companion object {
        const val CLIP_LENGTH_MS = 1000f
    }
}
