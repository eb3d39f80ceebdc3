/*
 * Layout box holding exactly one current landscape, which is at first a lazily loaded SkyLandscape
 * kept for reuse. A landscape is attached only when the host is on a stage and has a width.
 * doLayout and doStageAdded retry that attach, and doStageRemoved and doBeforeChildrenDispose
 * detach it. setLandscape swaps landscapes: it detaches the old one, disposes it unless it is the
 * default, then sizes and attaches the new one. It then starts an intro zoom and dispatches
 * landscapeSwitched with a LandscapeChange.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.display.LayoutBox
import rs.lib.mp.pixi.Rectangle
import landscape.LandscapeContext
import sky.SkyLandscape
import yo.lib.mp.model.landscape.LandscapeTransform

class LandscapeHost(val context: LandscapeContext) : LayoutBox() {

    lateinit var touchController: TouchController
        private set

    @JvmField
    var landscapeSwitched = EventSignal<Event>() // dispatched when a new landscape is set
    private val defaultLandscapeValue by lazy {
        SkyLandscape().also {
            it.load(context)
        }
    }
    /**
     * This initializer forces the lazy default landscape to be created and loaded during
     * construction.
     */
    private var landscape: Landscape = getDefaultLandscape()

    fun getDefaultLandscape(): SkyLandscape = defaultLandscapeValue
    fun getLandscape(): Landscape = landscape


    override fun doBeforeChildrenDispose() {
        context.taskTracker.setEnabled(false)
        if (landscape.isAdded()) {
            landscape.detach()
        }
        super.doBeforeChildrenDispose()
    }

    override fun doContentPlay(play: Boolean) {
        context.setPlay(play)
        landscape.isPlay = play
    }

    public override fun doDispose() {
        context.release()
        // setLandscape never disposes the default landscape, so it is disposed here.
        getDefaultLandscape().dispose()
        super.doDispose()
    }

    override fun doLayout() {
        if (!isContentVisible) return
        // A NaN width or height means no size yet; once both are known they are truncated to Int.
        if (!width.isNaN() && !height.isNaN()) {
            landscape.setSize(width.toInt(), height.toInt())
        }
        if (!landscape.isAdded() && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
        setClipRect(Rectangle(0.0f, 0.0f, width, height))

    }

    public override fun doStageAdded() {
        super.doStageAdded()
        addChild(landscape)
        if (!landscape.isAdded() && !width.isNaN()) {
            landscape.attach(landscape.info)
        }
        touchController = TouchController(this).also { it.start() }
    }

    public override fun doStageRemoved() {
        touchController.stop()
        if (landscape.isAdded()) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    fun setLandscape(value: Landscape) {
        // Setting the same instance does nothing, so no detach, dispose or switch event happens.
        if (value == landscape) return
        val oldLandscape = landscape
        if (oldLandscape.isAdded()) {
            oldLandscape.detach()
            removeChild(oldLandscape)
        }
        // The default is kept alive so restoreDefaultLandscape can reuse it.
        if (oldLandscape != getDefaultLandscape()) {
            oldLandscape.dispose()
        }

        if (!width.isNaN() && !height.isNaN()) {
            value.setSize(width.toInt(), height.toInt())
        }

        val landscapeChange = LandscapeChange().also {
            it.oldLandscape = oldLandscape
            it.newLandscape = value
        }

        landscape = value
        addChild(value)
        if (stage != null && !width.isNaN()) {
            value.attach(value.info)
        }
        value.isPlay = isContentPlay
        if (isContentVisible) {
            invalidate()
            apply()
        }
        val manager = value.getAnimationManager()
        // Intro zoom: the view jumps 5% larger and animates back to the user transform at rate
        // 0.000625, for example scale 1.0 goes to 1.05 and then back to 1.0. It throws if a
        // default transform exists but no user transform does.
        if (!context.isIntroAnimationDisabled() && manager.isEnabled && manager.defaultTransform != null) {
            val userTransform = manager.getUserTransformOrNull()
                ?: throw IllegalStateException("Required value was null.")
            val sourceTransform = LandscapeTransform(userTransform)
            val targetTransform = LandscapeTransform(sourceTransform)
            targetTransform.scale *= 1.05f
            manager.assignTransform(targetTransform)
            manager.animateTo(sourceTransform, 0.000625f)
        }
        value.onSwitched()
        // Listeners such as LandscapeController receive the change only after the new landscape is
        // attached and has run onSwitched.
        landscapeSwitched.dispatch(landscapeChange)
    }

    fun restoreDefaultLandscape() {
        setLandscape(getDefaultLandscape())
    }

    override fun doContentVisible(visible: Boolean) {
        // Only becoming visible schedules a relayout, and doLayout itself does nothing while
        // content is hidden.
        if (visible) {
            invalidate()
        }
    }
}
