package landscape

import app.time.DelayTimer
import random.RandomUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The planes of the airport runway: now and then one lands, from the left or the right, and
 * leaves the scene when it has taxied to the far end.
 */
class RunwayStage : LandscapePart("planes") {
    /**
     * The planes on the runway now.
     */
    val myItem = ArrayList<Plane>()
    private val timer = DelayTimer(1000, 1)

    private val timerListener = EventListener<Event> {
        land(PLANE_NAMES[RandomUtils.randomInt(0, PLANE_NAMES.size - 1)])
        schedule()
    }

    /**
     * The plane of that name among the items, or a new one added to the stage.
     */
    fun findPlane(items: List<Plane>, name: String): Plane {
        items.firstOrNull { it.name == name }?.let { return it }
        val plane = Plane(name)
        add(plane)
        myItem.add(plane)
        return plane
    }

    private fun land(name: String) {
        val plane = findPlane(myItem, name)
        if (plane.actor.script != null) return
        val s = vectorScale
        val actor = plane.actor
        val fromLeft = RandomUtils.randomInt(0, 1) == 0
        actor.flipX = !fromLeft
        actor.vx = (if (fromLeft) 300f else -300f) * s
        actor.vy = 60f * s
        actor.worldX = if (fromLeft) 0f else landscape.getWidth().toFloat()
        actor.worldY = GROUND_Y * s - 300f * s
        plane.updateLight()
        plane.commit()
        val behavior = PlaneLandingBehavior(plane)
        behavior.leftBound = 0f
        behavior.rightBound = landscape.getWidth().toFloat()
        behavior.groundY = GROUND_Y * s
        // A cancelled landing (the stage clearing or detaching) leaves the plane to the stage.
        behavior.onFinishCallback = Script.Callback { script ->
            if (script.isCancelled) return@Callback
            myItem.remove(plane)
            plane.dispose()
        }
        behavior.isPlay = isPlay
        actor.runScript(behavior)
    }

    private fun schedule() {
        timer.stop()
        if (!isPlay) return
        timer.setDelay((RandomUtils.randomFloat(60f, 180f) * 1000).toLong())
        timer.cancel()
        timer.start()
    }

    /**
     * A tap on the city brings a plane in at once.
     */
    fun handleClick() {
        land(PLANE_NAMES[RandomUtils.randomInt(0, PLANE_NAMES.size - 1)])
    }

    /**
     * A new animation track starts with an empty runway.
     */
    fun onTrackChange() {
        while (myItem.isNotEmpty()) myItem.removeAt(myItem.size - 1).dispose()
        schedule()
    }

    override fun doAttach() {
        timer.changeEvent.add(timerListener)
        schedule()
    }

    override fun doDetach() {
        timer.changeEvent.remove(timerListener)
        timer.stop()
        while (myItem.isNotEmpty()) myItem.removeAt(myItem.size - 1).dispose()
    }

    override fun doPlay(play: Boolean) {
        for (plane in myItem) plane.actor.script?.isPlay = play
        schedule()
    }

    companion object {
        val PLANE_NAMES = arrayOf("elParaguas", "jet1", "jet2")
        const val GROUND_Y = 930f
    }
}
