package horse.behavior

import horse.Horse
import rs.lib.mp.gl.display.TrackScript
import rs.lib.mp.script.Script

/**
 * Plays the fall clip of a jump for the facing held now, at the given frame time and repeat count
 * (-1 loops until cancelled).
 */
class JumpFallBehavior(horse: Horse) : HorseBehavior(horse) {
    private var duration = 0L
    private var repeatCount = 1

    fun setDuration(value: Long) {
        duration = value
    }

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    override fun doStart() {
        val side = if (horse.walkState == 1) "left" else "right"
        val player = horse.getTrackStack().selectTrackByName("fall_$side")
        // duration is the time of one frame in ms, e.g. 100 gives 10 frames a second.
        if (duration > 0) player.setFps((1000 / duration).toInt())
        val track = TrackScript(player)
        track.setRepeatCount(repeatCount)
        runSubScript(track, Script.Listener { s ->
            if (!s.isCancelled) finish()
        })
    }
}
