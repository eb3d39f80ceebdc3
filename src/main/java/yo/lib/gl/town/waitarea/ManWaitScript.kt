package yo.lib.gl.town.waitarea

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

/**
 * The man stands still until [timeoutMs] of play time have passed.
 */
class ManWaitScript(man: Man) : ManScript(man) {
    @JvmField
    var timeoutMs = 0L
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0
    }

    override fun doTick(delta: Long) {
        elapsed += delta
        if (elapsed >= timeoutMs) finish()
    }
}
