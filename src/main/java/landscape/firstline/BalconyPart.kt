/*
 * Keeps at most one man on the balcony and brings a new one after a random pause. The Timeline
 * made in doStart must exist before doAttach starts it. Its finish spawns a man running
 * ManBalconyScript, and that script's finish disposes him and schedules the next pause. doDetach
 * stops the cycle, and the "r" special event spawns a man at once.
 */
package landscape.firstline

import app.building.TownLandscape
import app.render.Vector2
import app.core2.logError
import random.RandomUtils
import app.util3.Utils
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.Timeline
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.LandscapePart

class BalconyPart : LandscapePart() {
    private lateinit var spawnScript: Timeline
    private var man: Man? = null
    private val spawnCallback = object: Script.FinishCallback {
        override fun onEvent(s: Script) {
            // A cancelled timeline did not run out its pause, so it must not spawn.
            if (s.isCancelled) return
            spawnMan()
            updateSpawnScript()
        }
    }

    private val balconyFinishListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            val balconyScript = (e as Script.ScriptEvent).script
            balconyScript.onFinishSignal.removeListener(this)
            man?.let {
                if (!it.isDisposed) it.dispose()
            }
            man = null
            updateSpawnScript()
        }
    }


    override fun doStart() {
        spawnScript = Timeline()
        spawnScript.setTicker(context.ticker)
        spawnScript.onFinishCallback = spawnCallback
    }

    override fun doAttach() {
        updateSpawnScript()
    }

    override fun doDispose() {
        // spawnScript is lateinit and set only in doStart, so a part that never started must not
        // touch it.
        if (!isStarted) return
        spawnScript.onFinishCallback = null
    }

    override fun doDetach() {
        if (spawnScript.isRunning) spawnScript.cancel()
        man?.dispose()
        man = null
    }

    override fun doSpecialEvent(msg: String): Boolean {
        if (Utils.equalsNullSafe(msg, "r")) {
            onSpawnCommand()
            return true
        }
        return false
    }

    private fun onSpawnCommand() {
        spawnMan()
    }

    private fun updateSpawnScript() {
        // The pause restarts only when spawning is on, no man is present and the part is playing;
        // otherwise any pending pause is cancelled.
        val enabled = WelriVex.spawnMen && man == null && isPlay
        if (enabled) {
            if (spawnScript.isRunning) spawnScript.cancel()
            val period = RandomUtils.randomFloat(spawnInterval)
            spawnScript.setDelay(period.toLong())
            spawnScript.isPlay = true
            spawnScript.start()
        } else {
            if (spawnScript.isRunning) spawnScript.cancel()
        }
    }

    private fun spawnMan() {
        if (man != null) {
            logError("Balcony.spawn(), Balcony is busy")
            return
        }
        val part = this
        val scale = part.vectorScale
        val man = createMan()

        // Positions scale with vectorScale: at a scale of 2 the man starts at x 80, y 418, and the
        // script moves him to x 20.
        val startX = (40 * scale).toInt()
        man.projector = null
        man.setScreenX(startX.toFloat())
        man.setScreenY((209 * scale).toFloat())
        man.scale = (man.scale * 0.9).toFloat()
        man.setZOrderUpdateEnabled(false)
        part.container.addChildAt(man, 0)
        this.man = man

        val script = ManBalconyScript(man)
        script.startX = startX
        script.endX = (10 * scale).toInt()
        script.onFinishSignal.addListener(balconyFinishListener)
        man.runScript(script)
    }

    private fun createMan(): Man {
        val landscape = this.landscape as TownLandscape
        return landscape.welriVex.menController.randomise(1)
    }

    companion object {
        /**
         * Bounds handed to RandomUtils.randomFloat for the pause before each spawn, 1 000 to 600
         * 000 (10 * 60 * 1000).
         */
        private val spawnInterval = Vector2(1000f, 10 * 60 * 1000f)
    }
}
