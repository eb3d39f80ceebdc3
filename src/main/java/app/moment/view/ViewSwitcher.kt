/*
 * Switches between a full MomentView and a compact TaskBuilder, drawing a shared skin behind
 * whichever one is current. setFullShown swaps views at once. transitionTo starts an animated
 * change instead: the skin rectangle, both alphas and, unless the full view has layout flags set,
 * a temporary move of its root wrapper into this container. setTransitionProgress then drives
 * these, and resetViews ends the transition. Press, move and release events drive the skin's
 * pressed look and raise clicked, and a Limit marks the skin when the view passes it.
 */
package app.moment.view

import app.animation.FloatAnimation
import app.animation.PairAnimation
import app.animation.RectAnimation
import app.ui3.TaskBuilder
import platform.Platform
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.interactive
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.isHit
import rs.lib.mp.pixi.visible
import layout.LayoutContainer
import layout.Limit
import layout.Skin

class ViewSwitcher(fullView: MomentView, miniView: TaskBuilder) : LayoutContainer() {
    val fullView: MomentView
    val miniView: TaskBuilder
    lateinit var skin: Skin
    lateinit var view: LayoutContainer
    private var pressed = false
    private var layingOut = false
    private var margin = 0
    private var limit: Limit?=null
    private lateinit var skinRectangleTransition: RectAnimation
    private var viewTransition: PairAnimation? = null
    private var previousParent: LayoutContainer? = null
    private var deferred = false
    private var fullShown = false
    var clicked = EventSignal<Any>()
    private var switchRequested = EventSignal<Any>()
    /**
     * While state is 2, doLayout leaves the view and skin positions to the running animations.
     */
    private var state = 1 //1 - finished state, 2 - transition state
    private val fullAlpha = FloatAnimation(fullView.alphaWrapper)
    private val miniAlpha = FloatAnimation(miniView.alphaWrapper)
    /**
     * layingOut stops alpha changes raised during doLayout from queueing another layout.
     */
    private val alphaListener = EventListener<Event> {
        if (!layingOut)  invalidate()
    }
    private val motionListener: EventListener<DisplayEvent> = EventListener { event: DisplayEvent ->
        if (event.isPress()) {
            onMotionDown(event)
        } else if (event.isMove()) {
            onMotionMove(event)
        } else if (event.isRelease()) {
            onMotionUp(event)
        }
        event.setHandled(true)
    }

    private val layoutListener = EventListener<Any> {
        updateSkinVisibility()
    }
    private val tmpPoint = Point3()

    init {
        this.fullView = fullView
        this.miniView = miniView
        fullAlpha.setCurrent(0f)
        fullAlpha.setTarget(1f)
        miniAlpha.setCurrent(0f)
        miniAlpha.setTarget(1f)
        interactive = true
    }

    /**
     * When the root wrapper was reparented, it goes back to previousParent at 0,0 and that parent
     * is laid out again; this throws if previousParent is null. Then only the view matching
     * fullShown stays visible at full alpha, and fullView becomes interactive again.
     */
    private fun finishTransition() {
        if (viewTransition != null) {
            val fullRoot = fullView.rootWrapper
            miniView.skin.visible = true
            fullRoot.x = 0f
            fullRoot.y = 0f
            val previous = previousParent ?: throw IllegalStateException("Required value was null.")
            previous.addChild(fullRoot)
            previous.invalidate()
            previous.validate()
        }
        fullView.interactive = true
        fullView.invalidate()
        fullView.validate()
        if (fullShown) {
            fullView.alpha = 1f
            miniView.visible = false
        } else {
            miniView.alpha = 1f
            fullView.visible = false
        }
        state = 1
    }

    private fun onMotionDown(event: DisplayEvent) {
        if (event.consumed) return
        setPressed(true)
    }

    private fun onMotionUp(event: DisplayEvent) {
        if (pressed) {
            if (isHit()) {
                if (!event.consumed) {
                    // clicked fires only if the press began here, the pointer is still over this
                    // container, and the release is neither consumed nor of type2 3.
                    if (event.getType2() != 3) clicked.dispatch(null)
                }
            }
        }
        this.setPressed(false)
    }

    private fun updateSkinVisibility() {
        val currentLimit = limit
        // Reached when a limit is set, its value isn't -1, and world transform entry 5 plus the
        // height exceeds it. For example, 300 + 50 = 350 against a limit of 320 sets
        // isLimitReached.
        val value = if (currentLimit!== null && currentLimit.value != -1 && _worldTransform.get(5) + height > currentLimit.value) true else false
        skin.isLimitReached = value
    }

    private fun updatePressed() {
        // Moving off the container clears the pressed look without a release.
        val value = if (pressed && isHit()) true else false
        skin.isPressed = value
    }

    private fun beginTransitionToFull() {
        state = 2
        if (fullView.parent !== this) {
            addChild(fullView)
        }
        fullView.visible = true
        // Legacy layout spans this width minus both margins; width 400 and margin 10 give x 10 and
        // width 380. Otherwise the view keeps its own width and is right-aligned, so width 300
        // gives x = 400 - 300 - 10 = 90.
        var x = margin
        var width = this.width.toInt() - margin * 2
        if (!Platform.FeatureFlags.isLegacyLayout()) {
            fullView.validate()
            width = fullView.width.toInt()
            x = (this.width - width - margin).toInt()
        } else {
            fullView.validate()
        }
        fullView.x = x.toFloat()
        fullView.width = width.toFloat()
        fullView.validate()
        val fullHeight = fullView.height.toInt()
        skinRectangleTransition.setCurrent(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setTarget(x.toFloat(), 0f, width.toFloat(), fullHeight.toFloat())
        val miniSkin = miniView.skin
        // With no layout flags on the full view, its root wrapper is lifted into this container so
        // it can fly from the mini skin's spot to its own.
        if (!isFullBlocked()) {
            val fullRoot = fullView.rootWrapper
            tmpPoint.x = 0f
            tmpPoint.y = 0f
            fullRoot.localToGlobal(tmpPoint, tmpPoint)
            // The destination is measured before reparenting, while the wrapper still sits in its
            // real parent.
            globalToLocal(tmpPoint, tmpPoint)
            val fullRootToX = tmpPoint.x
            val fullRootToY = tmpPoint.y
            val parent = fullRoot.parent
            // The cast throws if the parent is null or isn't a LayoutContainer; finishTransition
            // later returns the wrapper to this parent.
            previousParent = parent as LayoutContainer
            parent.removeChild(fullRoot)
            addChild(fullRoot)
            tmpPoint.x = 0f
            tmpPoint.y = 0f
            miniSkin.localToGlobal(tmpPoint, tmpPoint)
            globalToLocal(tmpPoint, tmpPoint)
            fullRoot.x = tmpPoint.x
            fullRoot.y = tmpPoint.y
            if (viewTransition == null) {
                viewTransition = PairAnimation(fullRoot.xWrapper, fullRoot.yWrapper)
            }
            viewTransition?.setCurrent(fullRoot.x, fullRoot.y)
            viewTransition?.setTarget(fullRootToX, fullRootToY)
            miniSkin.visible = false
        } else {
            viewTransition = null
        }
        // The full view fades in through fullAlpha near the end of the progress.
        fullView.alpha = 0f
        invalidate()
    }

    private fun beginTransitionToMini() {
        state = 2
        if (miniView.parent !== this) {
            addChild(miniView)
        }
        miniView.visible = true
        miniView.validate()
        // The mini view keeps its own size and is right-aligned; width 400, mini width 120 and
        // margin 10 give x 270.
        val x = (this.width - miniView.width - margin).toInt()
        val width = miniView.width.toInt()
        val height = miniView.height.toInt()
        miniView.x = x.toFloat()
        miniView.y = 0f
        skinRectangleTransition.setCurrent(skin.x, skin.y, skin.width, skin.height)
        skinRectangleTransition.setTarget(x.toFloat(), 0f, width.toFloat(), height.toFloat())
        // Reverse move: the wrapper starts at its current on-screen spot and animates to the mini
        // skin's position.
        if (!isFullBlocked()) {
            val fullRoot = fullView.rootWrapper
            val miniSkin = miniView.skin
            miniSkin.visible = false
            tmpPoint.x = 0f
            tmpPoint.y = 0f
            fullRoot.localToGlobal(tmpPoint, tmpPoint)
            globalToLocal(tmpPoint, tmpPoint)
            fullRoot.x = tmpPoint.x
            fullRoot.y = tmpPoint.y
            previousParent = fullRoot.parent as LayoutContainer
            previousParent!!.removeChild(fullRoot)
            addChild(fullRoot)
            tmpPoint.x = 0f
            tmpPoint.y = 0f
            miniSkin.localToGlobal(tmpPoint, tmpPoint)
            globalToLocal(tmpPoint, tmpPoint)
            if (viewTransition == null) {
                viewTransition = PairAnimation(fullRoot.xWrapper, fullRoot.yWrapper)
            }
            viewTransition?.setCurrent(fullRoot.x, fullRoot.y)
            viewTransition?.setTarget(tmpPoint.x, tmpPoint.y)
        } else {
            viewTransition = null
        }
        // The full view stays opaque while the mini view fades in through miniAlpha.
        fullView.visible = true
        fullView.alpha = 1f
        miniView.alpha = 0f
        invalidate()
    }

    fun setLimit(newLimit: Limit?) {
        // The listener moves from the old limit to the new one. The skin is only updated on stage,
        // because the check reads the world transform.
        if (limit == newLimit) return
        limit?.changeSignal?.removeListener(layoutListener)
        limit = newLimit
        if (newLimit == null) return
        newLimit.changeSignal?.addListener(layoutListener)
        if (stage != null) updateSkinVisibility()
    }

    /**
     * fullAlpha progress is 0 up to 0.9375, then 0.5 at 0.96875 and 1 at 1. miniAlpha progress is
     * 1 at 0, 0.5 at 0.0625, and 0 from 0.125 on. The skin and wrapper moves use 1 - progress
     * while fullShown is true.
     */
    fun setTransitionProgress(progress: Float) {
        val end = 1f
        fullAlpha.setProgress(max(0.0f, (progress - (end - 0.0625f)) * end / 0.0625f))
        miniAlpha.setProgress(min(end, max(0.0f, (-progress + 0.125f) * end / 0.125f)))
        skinRectangleTransition.setProgress(if (fullShown) end - progress else progress)
        viewTransition?.setProgress(if (fullShown) end - progress else progress)
    }

    /**
     * Swaps without animation. view must already be set, which doStageAdded does.
     */
    fun setFullShown(value: Boolean) {
        if (fullShown == value) return
        fullShown = value
        val target = if (value) fullView else miniView
        if (view !== target) {
            (if (value) miniView else fullView).alphaSignal.removeListener(alphaListener)
            view.visible = false
            if (target.parent !== this) {
                addChild(target)
            }
            target.visible = true
            target.alpha = 1f
            view = target
            target.alphaSignal.addListener(alphaListener)
        }
        invalidate()
        apply()
        switchRequested.dispatch(null)
    }

    fun setMargin(value: Int) {
        if (margin == value) return
        margin = value
        invalidate()
    }

    fun transitionTo(full: Boolean) {
        // Interaction on the full view stays off until finishTransition.
        fullView.interactive = false
        if (full) {
            beginTransitionToFull()
        } else {
            beginTransitionToMini()
        }
    }

    protected override fun doDispose() {
        onMotion.removeListener(motionListener)
        limit?.changeSignal?.removeListener(layoutListener)
        // Both views are disposed with this container unless they are already disposed.
        if(!fullView.isDisposed()) {
            fullView.dispose()
        }
        if(!miniView.isDisposed()) {
            miniView.dispose()
        }
    }

    protected override fun doInit() {
        // Index 0 keeps the skin behind the views, and skin must be assigned before init.
        addChildAt(skin, 0)
        skinRectangleTransition = RectAnimation(skin.xWrapper, skin.yWrapper,  skin.widthWrapper, skin.heightWrapper)
        onMotion.addListener(motionListener)
    }

    protected override fun doLayout() {
        layingOut = true
        var x: Int
        val width: Int
        val height: Int
        // Uses the same sizing rules as the transitions, so a finished layout matches where the
        // animations ended.
        if (fullShown) {
            x = margin
            if (!Platform.FeatureFlags.isLegacyLayout()) {
                view.validate()
                width = view.width.toInt()
                x = (this.width - width - margin).toInt()
            } else {
                width = this.width.toInt() - margin * 2
                view.validate()
            }
            view.width = width.toFloat()
        } else {
            view.validate()
            x = (this.width - view.width - margin).toInt()
            width = view.width.toInt()
        }
        height = view.height.toInt()
        if (state == 1) {
            view.x = x.toFloat()
            view.y = 0f
            DisplayUtil.setPositionAndSize(skin, x, 0, width, height)
            skin.apply()
        }
        // Keeps this width and takes the current view's height.
        setSize(this.width, height.toFloat(), false)
        layingOut = false
        deferred = false
        updateSkinVisibility()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        // The current view is chosen again on each stage entry.
        view = if (fullShown) fullView else miniView
        addChild(view)
    }

    protected override fun doStageRemoved() {
        if (view.parent === this) {
            removeChild(view)
        }
        super.doStageRemoved()
    }

    override fun dragged() {
        super.dragged()
        // A drag ends the press, so the later release doesn't raise clicked.
        releasePress()
    }

    fun setPressed(value: Boolean) {
        if (pressed == value) return
        pressed = value
        updatePressed()
    }

    protected override fun updateWorldTransform() {
        super.updateWorldTransform()
        // The limit check depends on the world transform, so it is redone here.
        updateSkinVisibility()
    }

    private fun isFullBlocked(): Boolean {
        // Any set layout flag makes transitions skip moving the root wrapper.
        return fullView.layoutFlags > 0
    }

    private fun onMotionMove(event: DisplayEvent) {
        updatePressed()
    }

    fun releasePress() {
        setPressed(false)
    }
    fun resetViews() {
        finishTransition()
    }

    fun isFullShown(): Boolean {
        return fullShown
    }

    fun deferLayout() {
        deferred = true
    }

    override fun hitTest(localX: Float, localY: Float): Boolean {
        // Only the current view's area counts as a hit, tested in that view's own coordinates.
        return view.hitTest(localX - view.x, localY - view.y);
    }

    companion object {}
}
