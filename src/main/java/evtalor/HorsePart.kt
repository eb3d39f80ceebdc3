package evtalor

import horse.Horse
import horse.behavior.RoamBehavior
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.MovieClip
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

/**
 * One horse (or cow) of an EvtaLorPart: its actor, shown in the host's container while attached,
 * roaming its area; lit by the landscape and tinted by its coat colour.
 */
class HorsePart(
    private val host: EvtaLorPart,
    @JvmField val area: HorseArea,
    role: Int,
    movies: Array<MovieClip>,
    name: String,
) : LandscapePart(null) {
    val actor = Horse(role, movies)
    var label: String? = null
    private var color = 0xffffff

    var scale: Float
        get() = actor.scale
        set(value) {
            actor.scale = value
        }

    init {
        this.name = name
    }

    fun actor(): Horse = actor

    fun setColor(value: Int) {
        color = value
        if (isAttached) updateLight()
    }

    /**
     * Puts the horse at a random place of its area, standing, head up, facing a random side.
     */
    fun reset() {
        val s = vectorScale
        actor.worldX = (area.minX + (area.maxX - area.minX) * Random.nextFloat()) * s
        actor.direction = if (Random.nextBoolean()) 1 else 2
        actor.walkState = 0
        actor.headDown = false
    }

    /**
     * Lets the horse roam, kept between the area's bounds.
     */
    fun startRoaming() {
        val roam = RoamBehavior(actor)
        roam.setBounds(area.minX * vectorScale, area.maxX * vectorScale)
        actor.isPlay = isPlay
        actor.runScript(roam)
    }

    fun startWalking() {
        reset()
        startRoaming()
    }

    override fun doAttach() {
        host.container.addChild(actor)
        actor.isPlay = isPlay
        updateLight()
    }

    override fun doDetach() {
        actor.script?.cancel()
        actor.parent?.removeChild(actor)
    }

    override fun doDispose() {
        actor.dispose()
    }

    override fun doPlay(play: Boolean) {
        actor.isPlay = play
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    private fun updateLight() {
        val light = ColorMatrixUtil.identityMatrix()
        context.updateColorTransform(light, distance)
        val coat = ColorMatrixUtil.identityMatrix()
        ColorMatrixUtil.setColorFromInt(coat, color)
        actor.content.setColorTransform(ColorMatrixUtil.multiplyMatrices(light, coat))
    }
}
