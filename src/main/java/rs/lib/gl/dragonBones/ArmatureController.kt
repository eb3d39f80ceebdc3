/*
 * Keeps a cache of armatures by name and shows at most one of them, the current one, as a child of
 * display. requestArmature builds missing armatures through the overridable buildArmature.
 * selectArmature swaps the shown skeleton and replays the stored animation name on it.
 * startAnimation and stopAnimation flip a running flag that decides whether a newly selected
 * armature plays or stops. advanceTime drives the current armature only while isPlay is set, and a
 * stored time scale is applied to every cached armature and to each one added later.
 */
package rs.lib.gl.dragonBones

import dragonBones.Armature
import dragonBones.ArmatureFactory
import log.Logger
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer

open class ArmatureController(display: DisplayObjectContainer) {
    /**
     * Must be assigned before the first buildArmature call, otherwise the lateinit access throws.
     */
    protected lateinit var armatureFactory: ArmatureFactory
    protected var armatureMap = HashMap<String, Armature>()
    var currentArmature: Armature? = null
        protected set

    var isDisposed: Boolean = false
        private set

    var isPlay: Boolean = false

    @JvmField
    var display: DisplayObjectContainer = display

    private var isRunning: Boolean = false
    private var myAnimationName: String? = null

    var onArmatureChange = EventSignal<Any>()

    open fun buildArmature(armatureName: String): Armature {
        return armatureFactory.buildArmature(armatureName)
    }

    /**
     * NaN means no scale has been set, so addArmature leaves an armature's own scale untouched.
     */
    private var timeScale: Float = Float.NaN

    fun addArmature(armature: Armature) {
        // An armature without a name is rejected; one whose name is already cached replaces the
        // old entry.
        val name = armature.name?: error("Required value was null.")
        armatureMap[name] = armature
        if (!timeScale.isNaN()) {
            armature.animation.timeScale = timeScale
        }
    }

    fun advanceTime(delta: Long) {
        if (!isPlay) return
        // Throws when isPlay is true and no armature is selected.
        currentArmature?.advanceTime(delta) ?: error("Required value was null.")
    }



    fun dispose() {
        // Detaches the current skeleton first, then disposes every cached armature.
        selectArmature(null)
        for ((_, armature) in armatureMap) {
            armature.dispose()
        }
        isDisposed = true
    }

    fun requestArmature(armatureName: String): Armature {
        var result = armatureMap[armatureName]
        if (result == null) {
            result = buildArmature(armatureName)
            addArmature(result)
        }
        return result
    }

    fun requireCurrentArmature(): Armature {
        return currentArmature ?: error("Required value was null.")
    }

    fun selectArmature(armatureName: String?): Armature? {
        // Selecting the current name returns it unchanged, with no event. With nothing selected,
        // passing null returns null at once.
        if (currentArmature?.name == armatureName) return currentArmature
        val oldArmature = currentArmature
        if (oldArmature != null) {
            val oldSkeleton = oldArmature.display
            if (oldSkeleton.parent != null) {
                display.removeChild(oldSkeleton)
            }
            // The animation is only stopped here while running; currentArmature is cleared either way.
            if (isRunning) {
                oldArmature.animation.stop()
            }
            currentArmature = null
        }
        if (armatureName == null) {
            return null
        }
        val armature = requestArmature(armatureName)
        val skeleton = armature.display
        display.addChild(skeleton)
        currentArmature = armature
        // startAnimation sets isRunning even when no armature is selected, so an armature selected
        // afterwards starts playing here.
        if (isRunning) {
            armature.animation.gotoAndPlay(myAnimationName)
        } else {
            armature.animation.gotoAndStop(myAnimationName)
        }
        doAfterArmatureChange()
        onArmatureChange.dispatch()
        return armature
    }

    protected open fun doAfterArmatureChange() {
        // override me
    }

    fun setAnimationName(animationName: String) {
        if (myAnimationName === animationName) return
        myAnimationName = animationName
    }

    fun removeArmature(armatureName: String) {
        // Only drops the cache entry, so a later requestArmature with this name builds a new
        // armature.
        armatureMap.remove(armatureName)
    }

    fun setTimeScale(value: Float) {
        // For example, after setTimeScale(2f), armatures added later also get 2f through
        // addArmature.
        if (timeScale == value) return
        timeScale = value
        for ((_, armature) in armatureMap) {
            armature.animation.timeScale = value
        }
    }

    fun startAnimation() {
        if (isRunning) return
        isRunning = true
        val armature = currentArmature
        val trackName = myAnimationName
        if (armature == null || trackName == null) {
            Logger.logWarning("no armature selected or track name is not set, skipped")
            return
        }
        if (!armature.animation.isPlaying) {
            armature.animation.gotoAndPlay(trackName)
        }
        armature.animation.state!!.play()
    }

    fun stopAnimation() {
        if (!isRunning) return
        isRunning = false
        // With no armature selected, only the running flag is cleared.
        currentArmature?.let {
            if (it.animation.isPlaying) {
                it.animation.stop()
            }
        }
    }
}
