/*
 * Steps a MovieClip from a DelayTimer, one frame per tick, between 1-based startFrame and
 * endFrame. It moves forward or backward, and at the far end it wraps, or stops the timer and
 * optionally jumps to the opposite end. Then it tells the listener. Each tick reads the clip's
 * 0-based frameIndex as frame + 1 and writes the result back with gotoFrame(frame - 1), so the
 * player's own bounds and the clip's index stay in step.
 */
package rs.lib.mp.pixi

import app.core2.logInfo
import rs.lib.mp.event.Event
import app.time.DelayTimer

class MovieClipPlayer(
    mc: MovieClip,
) {
    val movieClip: MovieClip = mc

    /**
     * 33 ms between ticks, about 30 fps, given that setFps turns fps into a delay in milliseconds.
     */
    private val timer = DelayTimer(33)

    @JvmField
    var listener: Listener? = null

    @get:JvmName("getNameOrNull")
    var name: String? = null

    private var startFrame: Int = 1

    /**
     * -1 until init sets it to the clip's frame count, so by default the range is every frame.
     */
    private var endFrame: Int = -1

    var forward: Boolean = true

    var wrap: Boolean = false

    var holdAtEnd: Boolean = false

    init {
        endFrame = mc.frameCount2
        // Halts the clip's own stepping so only this player's timer moves it.
        mc.stop()
        timer.changeEvent.add(::tick)
    }

    private fun tick(event: Event) {
        val mc = movieClip
        val stage = mc.parent
        if (stage == null) {
            logInfo("MovieClipPlayer.tick(), mc is not added to parent, name=${mc.name}, uin=${timer.repeatCount}")
        }
        var frame: Int
        var notify = false
        // Current frame as 1-based: frameIndex 4 gives 5.
        frame = mc.frameIndex + 1
        if (forward) {
            notify = frame == endFrame
            if (notify) {
                if (wrap) {
                    // With startFrame 1 and endFrame 10, leaving frame 10 shows frame 2 next.
                    frame = startFrame + 1
                } else {
                    timer.stop()
                    // Despite the name, holding jumps to startFrame rather than staying on
                    // endFrame.
                    if (holdAtEnd) {
                        frame = startFrame
                    }
                }
            } else {
                frame++
                notify = frame == endFrame
            }
        } else {
            notify = frame == startFrame
            if (notify) {
                if (wrap) {
                    frame = endFrame - 1
                } else {
                    timer.stop()
                    if (holdAtEnd) {
                        frame = endFrame
                    }
                }
            } else {
                frame--
                notify = frame == startFrame
            }
        }


        // Guards against endFrame being set below the clip's current frame.
        if (frame > endFrame) {
            logInfo("frame > myEndFrame, fixed")
            frame = endFrame
        }
        mc.gotoFrame(frame - 1)
        if (notify) {
            notifyListener()
        }
    }

    fun dispose() {
        timer.changeEvent.remove(::tick)
        timer.stop()
        if (!movieClip.isDisposed) {
            movieClip.dispose()
        }
    }

    /**
     * Falls back to the clip's name, then to an empty string.
     */
    fun getName(): String {
        return name ?: movieClip.name ?: ""
    }

    fun setEndFrame(frame: Int) {
        // -1 means the clip's last frame.
        endFrame = if (frame == -1) {
            movieClip.frameCount2
        } else {
            frame
        }
    }

    fun setStartFrame(frame: Int) {
        // -1 means the first frame. The clip also jumps there at once.
        startFrame = if (frame == -1) 1 else frame
        movieClip.gotoFrame(startFrame - 1)
    }

    fun gotoEnd() {
        movieClip.gotoFrame(endFrame - 1)
    }

    fun gotoStart() {
        movieClip.gotoFrame(startFrame - 1)
    }

    fun setFps(fps: Int) {
        // 30 fps gives 33 ms. fps 0 yields Infinity, which toLong turns into Long.MAX_VALUE.
        timer.setDelay((1000f / fps).toLong())
    }

    fun setPaused(value: Boolean) {
        timer.setRunning(value)
    }

    private fun notifyListener() {
        listener?.onEnd(this)
    }

    fun interface Listener {
        fun onEnd(player: MovieClipPlayer)
    }
}
