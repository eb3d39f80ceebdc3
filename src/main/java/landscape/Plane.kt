package landscape

import app.sound.SoundHandle
import app.sound.SoundPoolFactory
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A plane of the airport, named after its livery (the symbol "Plane_<name>" of the landscape):
 * its actor in the runway stage, lit by the landscape, with a sound pool for its effects.
 */
class Plane(planeName: String) : LandscapePart(null) {
    lateinit var actor: Actor2d
        private set
    val sounds = Sounds()

    /**
     * The plane's short sounds; the player exists while the plane is attached.
     */
    class Sounds {
        var player: SoundHandle? = null
    }

    init {
        name = planeName
    }

    override fun doAttachDob() {
        val dob = buildDobForKeyOrNull("Plane_$name") ?: DisplayObjectContainer()
        actor = Actor2d(dob)
        dob.name = "body_mc"
        createdDob = actor
        this.dob = actor
        sounds.player = SoundPoolFactory.create(getSoundManager())
    }

    override fun doDetach() {
        actor.script?.cancel()
        actor.parent?.removeChild(actor)
        sounds.player?.release()
        sounds.player = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    fun updateLight() {
        setDistanceColorTransform(actor.content, 250f)
    }

    /**
     * Puts the posed plane onto the stage, over the runway.
     */
    fun commit() {
        if (actor.parent == null) checkNotNull(parent).container.addChild(actor)
        actor.isVisible = true
    }
}
