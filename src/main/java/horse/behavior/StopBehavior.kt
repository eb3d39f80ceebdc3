package horse.behavior

import horse.Horse
import rs.lib.mp.script.Script

/**
 * Leaves the walk pose: plays the stop clip, then the horse stands (walkState 0).
 */
class StopBehavior(horse: Horse) : HorseBehavior(horse) {

    override fun doStart() {
        if (horse.walkState == 0) {
            finish()
            return
        }
        runSubScript(horse.createStopScript(), Script.Listener { s ->
            if (s.isCancelled) return@Listener
            horse.walkState = 0
            horse.controlPoint()
            finish()
        })
    }
}
