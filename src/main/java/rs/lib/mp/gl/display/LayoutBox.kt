/*
 * A container that keeps its own width and height and lays itself out lazily. Size changes, and
 * content becoming visible, call invalidate, which marks the box invalid and, while it is on
 * stage, hands it to the stage's glDisplay scheduler. validate later runs doLayout, but only when
 * content is visible. The box also derives isContentVisible (visible, parented, on stage, parent
 * box content visible) and isContentPlay (content visible, isPlay, parent box playing). It pushes
 * changes of both down to child boxes and reports them through overridable hooks.
 */
package rs.lib.mp.gl.display

import app.core2.Config
import app.core2.CrashReporter
import app.core2.PropertyWrapper
import app.core2.logError
import app.util2.AngleUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.StageAware

open class LayoutBox : DisplayObjectContainer(), StageAware {
    /**
     * Exposes width as a PropertyWrapper; writes go through setSize, so they invalidate like any
     * other resize.
     */
    val widthWrapper = object : PropertyWrapper<Float>() {
        override fun set(value: Float) {
            width = value
        }

        override fun get(): Float {
            return width
        }
    }

    val heightWrapper = object : PropertyWrapper<Float>() {
        override fun set(value: Float) {
            height = value
        }

        override fun get(): Float {
            return height
        }
    }

    protected var wasResized = false

    private val clipRectangle: Rectangle by lazy { Rectangle() }

    val onResize = EventSignal<Any>()

    var isPlay: Boolean = true
        set(value) {
            // Only a real change dispatches onPlayChange and recomputes isContentPlay for this box
            // and, if that value changes, for its child boxes.
            if (field == value) return
            field = value
            onPlayChange.dispatch(null)
            validateContentPlay()
        }

    val onPlayChange = EventSignal<Any>()


    var isClipToBounds: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /*
    its result of isPlay and if it has stage and visible is true
	 */
    protected var isContentPlay: Boolean = false
        set(value) {
            // doContentPlay is called only on actual transitions.
            if (field == value) return
            field = value
            doContentPlay(value)
        }

    protected open fun doContentPlay(v: Boolean) {
        // override me
    }


    /*
    true if visible, on stage and the parent box content is visible
     */
    open var isContentVisible: Boolean = false
        protected set(value) {
            if (field == value) return
            field = value
            doContentVisible(value)
            // Layout is skipped while content is hidden (see setSize and doValidate), so turning
            // visible invalidates to catch up, unless isInvalidateOnContentVisible is off.
            if (value && isInvalidateOnContentVisible) {
                invalidate()
            }
        }

    protected open fun doContentVisible(v: Boolean) {
        // override me
    }


    val onAfterLayout: EventSignal<Event> by lazy { EventSignal<Event>() }


    private fun validateChildrenContentPlay() {
        var child: DisplayObjectContainer?
        val N = children.size
        for (i in 0 until N) {
            child = getChildAt(i) as? LayoutBox ?: continue
            if (child.isDisposed) return
            child.validateContentPlay()
        }
    }

    private fun validateChildrenContentVisible() {
        var child: DisplayObjectContainer?
        val N = children.size
        for (i in 0 until N) {
            child = getChildAt(i) as? LayoutBox ?: continue
            if (child.isDisposed) return
            child.validateContentVisible()
        }
    }

    /**
     * Example: visible and isPlay true but the parent box not playing gives false; child boxes are
     * revisited only when this box's value changes.
     */
    private fun validateContentPlay() {
        var isContentPlay = this.isContentVisible && this.isPlay
        val parent = parent
        if (parent is LayoutBox) {
            isContentPlay = isContentPlay && parent.isContentPlay
        }
        if (this.isContentPlay == isContentPlay) return
        this.isContentPlay = isContentPlay
        validateChildrenContentPlay()
    }

    private fun validateContentVisible() {
        // The box's own visibility, parent and stage membership are combined with the parent box's
        // flag, so hiding a box hides the content of every descendant box.
        var isContentVisible = this.isVisible && parent != null && isOnStage
        val parent = parent
        if (parent is LayoutBox) {
            isContentVisible = isContentVisible && parent.isContentVisible
        }
        if (this.isContentVisible == isContentVisible) return
        this.isContentVisible = isContentVisible
        validateChildrenContentVisible()
        // Play depends on content visibility, so it is recomputed after the children have been
        // updated.
        validateContentPlay()
    }

    /**
     * Stage membership feeds both flags, so each is recomputed on add and on removal.
     */
    override fun doStageAdded() {
        validateContentVisible()
        validateContentPlay()
    }

    override fun doStageRemoved() {
        validateContentVisible()
        validateContentPlay()
    }

    open override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible == value) return
            super.isVisible = value
            validateContentVisible()
        }

    override var width: Float
        get() = _width
        set(value) {
            setSize(value, _height)
        }

    override var height: Float
        get() = _height
        set(value) {
            setSize(_width, value)
        }


    private var _width = Float.NaN
    private var _height = Float.NaN


    // invalidate the box when its content becomes visible
    protected var isInvalidateOnContentVisible = true


    override fun doDispose() {
        isContentVisible = false
    }

    protected open fun doLayout() {}

    fun apply() {
        validate()
    }

    fun setBounds(newX: Float, newY: Float, newWidth: Float, newHeight: Float) {
        if (newWidth.isNaN()) {
            logError("width is NaN, skipped")
            return
        }
        if (newHeight.isNaN()) {
            logError("height is NaN, skipped")
            return
        }
        // Equality uses AngleUtils.isEqual. A move with unchanged size reaches setSize, which
        // returns early, so a pure change of position does not invalidate.
        if (AngleUtils.isEqual(x, newX) && AngleUtils.isEqual(y, newY) && AngleUtils.isEqual(
                _width,
                newWidth
            ) && AngleUtils.isEqual(_height, newHeight)
        ) {
            return
        }

        x = newX
        y = newY
        setSize(newWidth, newHeight)
    }

    fun setBounds2(bounds: Rectangle) {
        setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    open override fun setSize(newWidth: Float, newHeight: Float) {
        if (AngleUtils.isEqual(_width, newWidth) && AngleUtils.isEqual(_height, newHeight)) {
            return
        }
        if (Config.crashReportingEnabled && newHeight < 0) {
            CrashReporter.recordException(IllegalStateException("height is less than zero"))
        }
        wasResized = true
        _width = newWidth
        _height = newHeight
        // A hit rectangle is created only for interactive boxes that lack one; an existing one is
        // resized in place.
        if (isInteractive && hitRect == null) {
            hitRect = Rectangle(0f, 0f, newWidth, newHeight)
        }
        hitRect?.width = newWidth
        hitRect?.height = newHeight
        // While content is hidden no invalidation happens here; the isContentVisible setter
        // invalidates when it turns true.
        if (this.isContentVisible) {
            invalidate()
        }
        onResize.dispatch(null)
    }


    /**
     * Sets the size; with invalidate false (from the box's own layout, taking the size of its
     * content) the box is not laid out again.
     */
    fun setSize(newWidth: Float, newHeight: Float, invalidate: Boolean) {
        if (invalidate) {
            setSize(newWidth, newHeight)
            return
        }
        // Unlike the setSize above, this path does not report a negative height, create a hitRect
        // or invalidate.
        if (AngleUtils.isEqual(_width, newWidth) && AngleUtils.isEqual(_height, newHeight)) return
        wasResized = true
        _width = newWidth
        _height = newHeight
        hitRect?.width = newWidth
        hitRect?.height = newHeight
        onResize.dispatch(null)
    }

    /**
     *  false when the box needs to be validated
     */
    private var isValid = true

    /**
     * wasResized stays true from a resize until the next layout that runs while content is
     * visible; clipping is applied even while hidden.
     */
    protected open fun doValidate() {
        if (isContentVisible) {
            doLayout()
            wasResized = false
            onAfterLayout.dispatch(null)
        }
        if (isClipToBounds) {
            clipRectangle.set(0f, 0f, width, height)
            setClipRect(clipRectangle)

        }
    }

    open fun validate() {
        if (!isOnStage) return
        threadController.checkThread()
        // isValid is set before doValidate, so an invalidate from inside the layout schedules
        // another pass; an off-stage box returns earlier and stays invalid.
        if (isValid || isDisposed) return
        isValid = true
        if (!_width.isNaN()) {
            doValidate()
        }
    }


    open fun invalidate() {
        // The flag is cleared even off stage, but only an on-stage box is queued with the stage's
        // glDisplay.
        isValid = false
        if (!isOnStage) return
        requireStage().glDisplay.scheduleValidation(this)
    }
}
