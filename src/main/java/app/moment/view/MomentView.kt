/*
 * Abstract base for a laid-out view over a MomentModel. Subclasses supply the root wrapper, the
 * content root and updateContent, while this class builds the child tree and follows the stage
 * style. doInit adds the optional header, a horizontally laid-out container, and the PageDots
 * theme when showing. While on stage, the view reads color and alpha from the stage style. On each
 * style change it re-reads them and calls updateContent. The listener and the layoutState
 * attachment are undone when the view leaves the stage.
 */
package app.moment.view

import app.graphics.HorizontalLayout
import app.tooltip.DisplayGroup
import app.ui3.DigitalClockWidget
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import text2.TextField
import layout.LayoutContainer
import layout.LayoutState
import yo.lib.mp.model.location.moment.MomentModel

abstract class MomentView(momentModel: MomentModel) : LayoutContainer() {
    protected lateinit var scrolledContainer: DisplayGroup

    private val lazyTheme = lazy { PageDots() }

    var momentModel: MomentModel = momentModel
    private var changeSignal = EventSignal<Any>()
    var visibilityChanged = EventSignal<Any>()
    val layoutState = LayoutState()
    var headerChild: DisplayObjectContainer? = null
    private var showing = true
    protected var ready = false
    var styleAlpha = 0.0f
        private set

    val theme: PageDots
        get() = lazyTheme.value

    /**
     * Calls createRootWrapper on every read. ViewSwitcher reparents this wrapper across separate
     * reads, so it depends on the subclass returning the same object each time.
     */
    val rootWrapper: TextField
        get() = createRootWrapper()

    val contentRoot: DigitalClockWidget?
        get() = createContentRoot()

    var contentActive = true

    protected var subViews = mutableListOf<LayoutContainer>()

    protected var bounds = Rectangle()

    protected var padding = 5;
    override var color = 0xffffff

    val layoutFlags: Int
        get() = layoutState.getFlags()

    protected abstract fun createRootWrapper(): TextField

    protected abstract fun createContentRoot(): DigitalClockWidget?

    private fun readStyle() {
        // requireStage means this may only run while the view is on a stage.
        val style = requireStage().style
        color = style.getInt("color")
        styleAlpha = style.getFloat("alpha")
    }

    fun setShowing(value: Boolean) {
        if (showing == value) return
        showing = value
        // Adds or removes the theme; the first access here creates it lazily.
        DisplayUtil.nestChild(this, theme, value)
    }

    fun getShowing(): Boolean {
        return showing
    }


    protected abstract fun updateContent()

    protected override fun doDispose() {
        if (isInitialized) {
            layoutState.release()
        }
    }

    protected override fun doInit() {
        scrolledContainer = DisplayGroup(HorizontalLayout())
        scrolledContainer.name = "container"
        scrolledContainer.setClipping(false)
        this.layoutState.enabled = true
        headerChild?.let {
            addChild(it)
        }
        addChild(scrolledContainer)
        // headerChild is only read during init, so it must be set before then to appear.
        if (showing) {
            addChild(theme)
        }
    }

    private val stageListener = EventListener<Event> {
        readStyle()
        updateContent()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        readStyle()
        requireStage().style.changeSignal.addListener(stageListener)
        layoutState.attach(this)
    }

    protected override fun doStageRemoved() {
        requireStage().style.changeSignal.removeListener(stageListener)
        layoutState.detach()
        super.doStageRemoved()
    }
}
