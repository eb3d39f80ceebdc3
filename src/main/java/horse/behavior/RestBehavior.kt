package horse.behavior

import horse.Horse
import rs.lib.mp.script.Script
import kotlin.random.Random

/**
 * A rest: the horse stands idle, head raised, for 3 to 10 seconds.
 */
class RestBehavior(horse: Horse) : HorseBehavior(horse) {

    override fun doStart() {
        val idle = IdleBehavior(horse)
        idle.setSide(3)
        idle.setIdleDuration(Random.nextLong(3_000L, 10_000L))
        runSubScript(idle, Script.Listener { s ->
            if (!s.isCancelled) finish()
        })
    }
}
