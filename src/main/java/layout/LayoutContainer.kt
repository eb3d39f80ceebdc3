package layout

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import controls.SetupRegistry
import rs.lib.mp.gl.display.LayoutBox

/**
 * A layout box with a one-time start: doInit runs when the container first reaches the stage,
 * before the stage-added hooks of subclasses go on; a container not set up before (as Button2.setup
 * does) first takes its setup from the stage's render configuration. changedSignal tells that it
 * has been laid out anew, so that what is placed against it can follow.
 */
open class LayoutContainer : LayoutBox() {
    var isInitialized = false
        private set

    /** Set once the render configuration has given the container its setup. */
    var isConfigured = false

    val changedSignal: EventSignal<Event>?
        get() = onAfterLayout

    /** Tells of a new alpha. */
    val alphaSignal = EventSignal<Event>()

    override var alpha: Float
        get() = super.alpha
        set(value) {
            if (super.alpha == value) return
            super.alpha = value
            alphaSignal.dispatch(null)
        }

    /** Tells that the container has been shown or hidden. */
    val onVisibilityChange = EventSignal<Event?>()

    override var isVisible: Boolean
        get() = super.isVisible
        set(value) {
            if (isVisible == value) return
            super.isVisible = value
            onVisibilityChange.dispatch(null)
        }

    override fun doStageAdded() {
        if (!isInitialized) {
            isInitialized = true
            if (!isConfigured) (stage?.sceneTracker?.renderConfig as? SetupRegistry)?.configure(this)
            doInit()
        }
        super.doStageAdded()
    }

    protected open fun doInit() {
    }

    /** A height that the container keeps whatever its content needs; NaN lets the content decide. */
    var fixedHeight = Float.NaN

    /** The width that the content is laid out in. */
    val contentWidth: Float
        get() = width

    /** Takes the size that the content needs; from doLayout with invalidate false, so as not to lay out again. */
    fun layoutContent(contentWidth: Float, contentHeight: Float, invalidate: Boolean) {
        setSize(contentWidth, contentHeight, invalidate)
    }

    /** Lays out this container and every layout box within it anew. */
    open fun invalidateAll() {
        invalidateTree(this)
    }

    private fun invalidateTree(box: LayoutBox) {
        box.invalidate()
        for (child in box.children) {
            if (child is LayoutBox) invalidateTree(child)
        }
    }
}
