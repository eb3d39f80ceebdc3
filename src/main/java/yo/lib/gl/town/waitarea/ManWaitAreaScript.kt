/*
 * Keeps a man standing front-facing in a wait area for a random 20 to 120 seconds, then sends him
 * walking away along a newly built route. A tap on him sends him off at once.
 */
package yo.lib.gl.town.waitarea

import random.RandomUtils

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.script.Script

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManWaitAreaScript(val area: WaitArea, man: Man): ManScript(man) {

    override fun doStart() {
        val manBody = man.manBody
        manBody.selectArmature("Front")
        manBody.requireCurrentArmature().animation.gotoAndStop("default")
        area.add(man)
        val ms = ManWaitScript(man)
        ms.timeoutMs = 1000L * RandomUtils.randomLong(20, 120)
        ms.onFinishSignal.addOnce(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(value: Script.ScriptEvent?) {
                val finishEvent = checkNotNull(value)
                // A cancelled wait ends without exit, so only a wait that actually finishes moves
                // the man on.
                if (finishEvent.script.isCancelled) return
                exit()
            }

        })
        runSubScript(ms)
    }

    override fun doTap(e: DisplayEvent) {
        exit()
    }
    private fun exit() {
        val menController = area.welriVex.menController
        // The man leaves the area's list first, so his spot counts as free again for later
        // placements. His route then starts from his current world x and z.
        area.remove(man)
        val location = WaitAreaLocation(area)
        location.x = man.worldX
        location.z = man.worldZ
        val finishLocation = menController.randomiseRouteFinish(man, location)
        val router = menController.router
        val route = router.buildRoute(location, finishLocation)
        val mrs = ManRouteScript(man, route)
        man.runScript(mrs)
    }
}
