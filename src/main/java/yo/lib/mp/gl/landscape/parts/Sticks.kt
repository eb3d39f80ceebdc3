/*
 * Animates groups of sprites as sticks that sway in the wind, for example grass or twigs. When
 * content attaches, every child of every top-level group becomes a physics Stick. A WindModel
 * change listener turns wind speed into a strength and pushes it to all sticks. Light changes
 * recolour the sticks with the transform for distance 10. The container sits at the view's ground
 * Y, and the display object is moved by the parallax offset for distance 100. Content detach
 * disposes and clears the sticks.
 */
package yo.lib.mp.gl.landscape.parts

import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.PixiStage
import landscape.LandscapeContextDelta
import physics.Stick
import stick.StickUtil
import wind.WindModel
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class Sticks(sticksName: String) : SpriteTreeSeasonBook(sticksName) {
    private var windLevel = 0f
    private var windStrength = 0f
    private val sticks = ArrayList<Stick>()
    private var wind = WindModel()
    private val heights: ArrayList<Float> = ArrayList<Float>()
    /**
     * Recomputes strength on every wind change so that running sticks follow the wind without a
     * full update.
     */
    private val listener = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            windStrength = computeWind()
            val count = sticks.size
            for (i in 0 until count) {
                val stick = sticks[i]
                stick.setWind(getWindStrength())
            }
        }
    }

    init {
        parallaxDistance = 100f
    }

    /**
     * Expects a two-level tree: each root child must be a container, or the cast fails, and each
     * of its children becomes one stick.
     */
    private fun collectSticks() {
        val root = container
        val n = root.children.size
        for (i in 0 until n) {
            val group = root.children[i] as DisplayObjectContainer
            val k = group.children.size
            for (j in 0 until k) {
                val child = group.getChildAt(j)
                val stick = createStick(child)
                sticks.add(stick)
            }
        }
    }

    /**
     * A NaN wind speed means no wind, so the strength is 0.
     */
    private fun computeWind(): Float {
        val v = wind.getSpeed()
        if (java.lang.Float.isNaN(v)) return 0f
        return StickUtil.windToStrength(v, 1.5f)
    }

    private fun createStick(child: DisplayObject): Stick {
        val stick = Stick(child)
        stick.setName(child.name)
        // Random speed in [4, 12) keeps the sticks from swaying in step.
        stick.setSpeed(4f + RandomSource.nextFloat() * 8f)
        stick.setDamping(0.9f)
        return stick
    }

    private fun clearSticks() {
        val n = sticks.size
        for (i in 0 until n) {
            val stick = sticks[i]
            stick.dispose()
        }
        sticks.clear()
    }

    private fun layoutContainer() {
        val view = view
        container.setX(0f)
        container.setY(view.getGroundY())
        val vectorScale = vectorScale
    }

    /**
     * One colour transform is computed and applied to every stick. When paused, the sticks are
     * also reset, and the current wind strength is pushed to each.
     */
    private fun updateSticks() {
        val isPlay = isPlay
        val v = PixiStage.getShared().v
        context.computeColorTransform(v, 10f)
        val n = sticks.size
        for (i in 0 until n) {
            val stick = sticks[i]
            stick.setPlay(isPlay)
            if (!isPlay) {
                stick.reset()
            }
            stick.setWind(windStrength)
            DisplayUtil.setColorTransformRecursive(stick.getTarget(), v)
        }
    }

    private fun update() {
        windStrength = computeWind()
        updateSticks()
    }

    private fun updateLight() {
        val v = PixiStage.getShared().v
        context.computeColorTransform(v, 10f)
        val n = sticks.size
        for (i in 0 until n) {
            val stick = sticks[i]
            DisplayUtil.setColorTransformRecursive(stick.getTarget(), v)
        }
    }

    private fun getWindStrength(): Float {
        return windStrength
    }

    fun setWindLevel(level: Float) {
        windLevel = level
    }


    /**
     * The wind model gets the context and listener before super.doAttach, so wind is available
     * once the sticks are created.
     */
    override fun doAttach() {
        wind.setContext(context)
        wind.onChange.add(listener)
        wind.setPlay(isPlay)
        super.doAttach()
        reflectParallax()
    }

    /**
     * Sticks must exist before update and layout can touch them.
     */
    override fun doContentAttach() {
        collectSticks()
        update()
        layout()
    }

    override fun doContentDetach() {
        clearSticks()
        heights.clear()
    }

    override fun doDetach() {
        wind.onChange.remove(listener)
        super.doDetach()
    }

    /**
     * The wind model is disposed after the superclass teardown.
     */
    override fun doDispose() {
        super.doDispose()
        wind.dispose()
    }

    /**
     * A full or wind change also refreshes colour through updateSticks, so the light-only branch
     * runs only for pure light changes.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
        if (delta.all || delta.wind) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doLayout() {
        // Layout is skipped until the content has been rendered.
        if (!rendered) return
        layoutContainer()
    }

    override fun doPlay(flag: Boolean) {
        super.doPlay(flag)
        val n = sticks.size
        for (i in 0 until n) {
            val stick = sticks[i]
            stick.setPlay(flag)
        }
        wind.setPlay(flag)
    }

    /**
     * Uses parallaxDistance, which the initializer sets to 100.
     */
    override fun doReflectParallax() {
        val offset = view.getParallaxOffsetFor(parallaxDistance)
        val dob = checkNotNull(dob)
        dob.setX(offset.x)
        dob.setY(offset.y)
    }

    companion object {
    }
}
