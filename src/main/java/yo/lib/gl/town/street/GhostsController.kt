/*
 * Spawns Halloween ghosts at the street's vector points and tears them down. start marks the
 * controller started and spawns one ghost per point only when the day is the HALLOWEEN notable
 * date. Each ghost is placed in world units, listened to, added to welriVex and started. When a
 * ghost finishes, onGhostFinish drops it from the list, removes it from welriVex and disposes it,
 * and dispose does the same for every ghost still listed.
 */
package yo.lib.gl.town.street

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.stage.landscape.LandscapePoint

/**
 * On Halloween nights ghosts float up at the given points of the street (in map units) and fade
 * away; a ghost that is gone appears again at its point after a while.
 */
class GhostsController(private val welriVex: WelriVex) {
    @JvmField
    var vectorPoints: Array<LandscapePoint> = emptyArray()
    private val ghosts = ArrayList<Ghost>()
    private var isStarted = false

    private val onGhostFinish = EventListener<ActorEvent> { e ->
        val ghost = e.actor as Ghost
        ghosts.remove(ghost)
        welriVex.removeActor(ghost)
        ghost.dispose()
    }

    fun setVectorPoints(points: Array<LandscapePoint>) {
        vectorPoints = points
    }

    fun start() {
        isStarted = true
        if (!welriVex.context.day.isNotableDate(HALLOWEEN)) return
        for (i in vectorPoints.indices) spawn(i)
    }

    private fun spawn(index: Int) {
        val point = vectorPoints[index]
        // If the sprite tree has no "Ghost" entry, no ghost is made for this point.
        val dob = welriVex.actorsSpriteTree.createByKey("Ghost") ?: return
        val ghost = Ghost(welriVex.view, dob, "ghost$index")
        val vectorScale = welriVex.vectorScale
        // Points are in map units: for example, x 100 with vectorScale 0.5 gives worldX 50.
        ghost.worldX = point.x * vectorScale
        ghost.worldZ = point.z * vectorScale
        ghost.identityVolumeZ = welriVex.identityVolumeZ
        ghost.onFinish.add(onGhostFinish)
        ghosts.add(ghost)
        welriVex.addActor(ghost)
        ghost.start()
    }

    fun dispose() {
        // Does nothing unless start has run, and a second call also returns here.
        if (!isStarted) return
        isStarted = false
        // A copy is walked so that changes to ghosts during the loop cannot disturb the iteration.
        for (ghost in ArrayList(ghosts)) {
            // The listener is detached first, so a finish sent during disposal does not run
            // onGhostFinish for this ghost.
            ghost.onFinish.remove(onGhostFinish)
            if (welriVex.isChild(ghost)) welriVex.removeActor(ghost)
            if (!ghost.isDisposed) ghost.dispose()
        }
        ghosts.clear()
    }

    private companion object {
        const val HALLOWEEN = 1
    }
}
