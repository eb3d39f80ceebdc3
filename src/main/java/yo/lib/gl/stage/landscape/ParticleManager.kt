/*
 * Limits how many particle display objects stay alive, fades out the oldest ones, and keeps their
 * containers lit to match the landscape context. add records a particle and its parent container,
 * and it relights a container the first time it sees it. Once the count passes maxParticleCount,
 * the oldest particle moves to the dissolving list and the tick listener is attached to the
 * ticker. Each tick lowers dissolving alphas and removes particles that reach zero, along with
 * emptied particle containers. Context light changes relight every tracked container, and dispose
 * detaches both listeners before clearing particles through clean.
 */
package yo.lib.gl.stage.landscape

import app.core2.logError
import landscape.LandscapeContextDelta
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapeView

class ParticleManager(private val landscapeView: LandscapeView) {
    /**
     * Keeps tick from being added to the ticker twice.
     */
    private var isTicking = false
    /**
     * Alpha lost per unit of ticker deltaTime; at 1/1000 a particle at alpha 1 reaches zero after
     * a total deltaTime of 1000.
     */
    var alphaSpeed = 1f / 1000
    /**
     * Each add past this count moves exactly one particle, the oldest, into the dissolving list.
     */
    var maxParticleCount = 50
    private val colorTransform = ColorMatrixUtil.createMatrix()
    /**
     * Distinct parents of added particles, all relit together by updateLight.
     */
    private var containers = ArrayList<DisplayObjectContainer>()
    private var particles: ArrayList<DisplayObject> = ArrayList()
    private var dissolvingParticles: ArrayList<DisplayObject> = ArrayList()

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(event: DeltaEvent) {
            val a = event.delta as LandscapeContextDelta
            if(a.changed || a.lightChanged) {
                updateLight()
            }
        }
    }

    private val tick: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val dt = landscapeView.context.ticker.deltaTime
            var i = 0
            var n = dissolvingParticles.size
            while(i < n) {
                val p = dissolvingParticles[i]
                var alpha = p.alpha - alphaSpeed * dt
                if (alpha <= 0) {
                    dissolvingParticles.removeAt(i)
                    val container = p.parent
                    if (container != null) {
                        container.removeChild(p)
                        // Only an emptied container carrying PARTICLE_CONTAINER_NAME is detached
                        // from its own parent and forgotten; other containers stay tracked.
                        if (container.children.size == 0 && container.name == PARTICLE_CONTAINER_NAME) {
                            val containerIndex = containers.indexOf(container)
                            if (containerIndex == -1) {
                                logError("container not found")
                            }
                            checkNotNull(container.parent).removeChild(container)
                            containers.removeAt(containerIndex)
                        }
                    }
                    // Stepping back and re-reading the size makes the next pass look at the
                    // element that slid into the removed slot.
                    i--
                    n = dissolvingParticles.size
                    // Clamped so the removed particle ends at alpha 0 rather than negative.
                    alpha = 0f
                }
                p.alpha = alpha
                i++
            }
            // The listener removes itself once nothing is dissolving, so a later add has to
            // register it again.
            if (dissolvingParticles.size == 0) {
                landscapeView.context.ticker.event.remove(this)
                isTicking = false
            }
        }
    }

    init {
        landscapeView.context.changeEvent.add(onLandscapeContextChange)
    }

    private fun updateContainerLight(dob: DisplayObject) {
        // The container's pseudoZ divided by the projector scale is the distance fed to the
        // context color transform; one matrix is reused for every container.
        val scale = dob.pseudoZ / landscapeView.projector.scale
        landscapeView.context.applyColorTransform(colorTransform, scale)
        dob.setColorTransform(colorTransform)
    }

    private fun updateLight() {
        val n = containers.size
        for(i in 0 until n) {
            updateContainerLight(containers[i])
        }
    }

    fun add(dob: DisplayObject) {
        particles.add(dob)
        // The particle must already have a parent, or checkNotNull throws.
        val container = checkNotNull(dob.parent)
        if (containers.indexOf(container) == -1) {
            containers.add(container)
            updateContainerLight(container)
        }
        // With maxParticleCount 50, the 51st add moves particles[0] to dissolving and leaves 50
        // live.
        if (particles.size > maxParticleCount) {
            val p = particles.removeAt(0)
            dissolvingParticles.add(p)
            if (!isTicking) {
                landscapeView.context.ticker.event.add(tick)
                isTicking = true
            }
        }
    }

    /**
     * Detaches every live and dissolving particle and empties both lists; if tick is still
     * attached, it removes itself on its next run because the dissolving list is empty.
     */
    fun clean() {
        var i = 0
        var n = particles.size
        while(i < n) {
            var p = particles[i]
            val particleContainer = p.parent
            if (particleContainer != null) {
                particleContainer.removeChild(p)
                logError("particle, removed, p=${p.name}")
            } else {
                logError("particle, no parent, p=${p.name}")
            }
            i++
        }
        particles.clear()
        i = 0
        n = dissolvingParticles.size
        while(i < n) {
            val p = dissolvingParticles[i]
            val particleContainer = p.parent
            if (particleContainer != null) {
                particleContainer.removeChild(p)
            }
            i++
        }
        dissolvingParticles.clear()
    }

    fun dispose() {
        landscapeView.context.changeEvent.remove(onLandscapeContextChange)
        // The listeners are detached before clean, so no tick runs against the emptied lists.
        if (isTicking) {
            landscapeView.context.ticker.event.remove(tick)
            isTicking = false
        }
        clean()
    }

    companion object {
        const val PARTICLE_CONTAINER_NAME = "particleContainer"
    }
}
