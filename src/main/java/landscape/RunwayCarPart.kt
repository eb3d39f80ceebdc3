/*
 * Represents one runway car. On attach it builds an actor from the "RunawayCar" key, adds a tinted
 * beacon light as its child and subscribes to the context ticker, which advances the actor, its
 * script and the beacon on each frame. startScript scrolls the actor across the landscape width.
 * When that script ends without being cancelled, the parent CarsPart disposes the car. Detach
 * unsubscribes, cancels the script and disposes the light.
 */
package landscape

import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ScrollAction
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import landscape.LandscapeContextDelta
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

class RunwayCarPart : LandscapePart() {
    private var script: Script? = null
    private lateinit var beaconLight: BeaconLight
    lateinit var actor: Actor2d

    private val tickListener = EventListener<Event> {
        val deltaTime = context.ticker.deltaTime

        // Update actor position
        actor.tick(deltaTime)

        // Execute script
        script?.tick(deltaTime)

        // Update beacon light
        beaconLight.tick(deltaTime)
    }

    private val scriptFinishListener = Script.FinishCallback {
        // Cancelled scripts (from a restart or a detach) skip removal, so only a natural finish
        // disposes the car.
        if (script?.isCancelled == true) return@FinishCallback
        // The cast throws if the parent is not a CarsPart.
        val carsPart = parent as CarsPart
        carsPart.removeCar(this)
    }

    override fun doAttachDob() {
        // Create and attach car actor
        val actorDob = buildDobForKeyOrNull("RunawayCar") ?: return
        actor = Actor2d(actorDob).also {
            this.dob = it
            this.createdDob = it
            checkNotNull(parent).container.addChild(it)
        }

        // Create and attach beacon light
        val lampDob = buildDobForKey("BeaconLight_Lamp") as TextureSprite
        val rayDob = (buildDobForKey("BeaconLight_Ray") as TextureSprite).apply {
            textureFlags = 2
        }
        beaconLight = BeaconLight(lampDob, rayDob).apply {
            actor.addChild(this)
            name = "beaconLight_mc"
            setVectorScale(this@RunwayCarPart.vectorScale)
            // About 106.7 before vectorScale.
            setRayLength(160f * 400 / 600)
            setAngleDelta(20f)
            y = -14f * this@RunwayCarPart.vectorScale
            // About 0.933 on both axes.
            scaleX = 140f / 150
            scaleY = 140f / 150
        }

        // Set initial light
        updateLight()

        context.ticker.tickEvent.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.tickEvent.remove(tickListener)
        script?.cancel()
        if (::beaconLight.isInitialized) beaconLight.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.sizeChanged || delta.lightChanged) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        script?.isPlay = play
    }

    private fun updateLight() {
        if (!::beaconLight.isInitialized) return
        setDistanceColorTransform(actor.content, 200f)
        val ctv = beaconLight.ctv
        // The amber beacon color is multiplied by the context's "light" transform, so the beacon
        // follows the scene lighting.
        ColorMatrixUtil.setColorFromInt(ctv, 0xFFB834)
        val matrix = ColorMatrixUtil.identityMatrix()
        context.updateColorTransform(matrix, 100f, "light")
        ColorMatrixUtil.multiplyMatrices(ctv, matrix)
        beaconLight.ctvUpdated()
    }

    fun startScript() {
        // If cancelling the old script reports a finish, the callback sees isCancelled and keeps
        // the car.
        script?.cancel()
        script = ScrollAction(actor).apply {
            startX = 0f
            endX = this@RunwayCarPart.landscape.getWidth().toFloat()
            isPlay = this@RunwayCarPart.isPlay
            onFinishCallback = scriptFinishListener
            start()
        }
    }
}
