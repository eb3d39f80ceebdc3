/*
 * Shows an RsTooltip beside an anchor button that subclasses supply, and ties its lifetime to the
 * delayed launch item. onLaunch logs helpUrl as an analytics event when set, then posts
 * showTooltip to the GL thread. showTooltip highlights the anchor, positions the tooltip at the
 * anchor's global bounds and listens to anchor presses, HUD layout and stage size changes. When
 * the tooltip's change signal fires, a StageReadyTask on the worker thread marks text as a seen
 * feature if the tooltip mode was 2, then finishes the item on the GL thread. onStop posts
 * hideTooltip, which removes those listeners and disposes the tooltip.
 */
package app.onboarding

import app.core2.Analytics
import app.core2.workerThread
import app.tooltip.RsTooltip
import app.window.GuideController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.AlphaSkin
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import yo.lib.mp.model.options.GeneralOptions

/**
 * Controller for an overlay tooltip shown next to an anchor button.
 */
@Suppress("LeakingThis")
abstract class TooltipController(host: GuideController): DelayedLaunchItem(host) {
    var title: String? = null
    var text: String? = null
    var helpUrl: String? = null

    /**
     * Assigned in showTooltip, so hideTooltip checks isInitialized because a stop can come before
     * any show.
     */
    protected lateinit var tooltip: RsTooltip
    /**
     * Written by setShown, which the stage size listener calls with true.
     */
    private var hasBeenShown = false
    /**
     * Scratch point overwritten by each anchorBounds call.
     */
    private val anchorPoint = Point3()

    /**
     * Pressing the anchor tells the tooltip its fade is done.
     */
    private val tooltipDismissListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            tooltip.onFadeDone()
        }
    }
    /**
     * Repositions the tooltip after every HUD layout pass.
     */
    private val layoutChangedListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            update()
        }
    }
    private val stageReadyListener = object: EventListener<Any> {
        override fun onEvent(event: Any) {
            // The mode is read here, before posting, and decides whether the task marks the
            // feature as seen.
            val initial = tooltip.mode == 2
            workerThread.post(StageReadyTask(initial, this@TooltipController))
        }
    }
    private val screenChangedListener = object: EventListener<Any?> {
        override fun onEvent(event: Any?) {
            setShown(true)
        }
    }

    /**
     * Global bounds of the anchor, pinned just outside the screen when it is wholly off its left or
     * top edge.
     */
    private fun anchorBounds(anchor: Button2): Rectangle {
        // Reset to the local origin so localToGlobal yields the anchor's top-left corner in global
        // coordinates.
        anchorPoint.x = 0f
        anchorPoint.y = 0f
        anchor.localToGlobal(anchorPoint, anchorPoint)
        val target = Rectangle(anchorPoint.x, anchorPoint.y, anchor.width, anchor.height)
        // An anchor at global x -80 with width 50 ends at -30, so x is pinned to -50.
        if (target.getX() + target.getWidth() < 0) {
            target.setX(0 - target.getWidth())
        }
        // An anchor wholly off the top edge is pinned just outside it at y equal to minus its
        // height.
        if (target.getY() + target.getHeight() < 0) {
            target.setY(0 - target.getHeight())
        }
        return target
    }

    private fun update() {
        // The anchor's bounds are computed on every call, but the tooltip is only moved while it
        // is on a stage.
        val target = anchorBounds(anchorSprite)
        if (tooltip.stage != null) {
            tooltip.positionAt(target)
        }
    }

    private fun hideTooltip() {
        // Returns early when showTooltip never ran, so there is nothing to detach or dispose.
        if (!this::tooltip.isInitialized) return

        val hud = getView()
        val anchor = anchorSprite
        anchor.onPress.remove(tooltipDismissListener)
        (anchor.skin as AlphaSkin).stopHighlight()
        hud.onAfterLayout.remove(layoutChangedListener)

        // Stage size events are taken from the HUD's stage, the same place showTooltip added the
        // listener.
        hud.requireStage().sizeEvents.remove(screenChangedListener)
        tooltip.changeSignal.remove(stageReadyListener)

        // Disposed only after all listeners are removed, so none of them reach a disposed tooltip.
        tooltip.dispose()
    }

    private fun showTooltip() {
        val hud = getView()
        val stage = hud.requireStage()
        val widgetScale = stage.uiManager.scale
        val anchor = anchorSprite
        (anchor.skin as AlphaSkin).startHighlight()

        // A new tooltip is created on every show.
        tooltip = RsTooltip()
        tooltip.changeSignal.add(stageReadyListener)

        tooltip.setText(title)
        // The tooltip hides itself after 10000 ms.
        tooltip.setAutoHideDelay(10000L)
        // The 250 maximum width is multiplied by the UI scale; a scale of 2 gives 500.
        tooltip.setMaxWidth(widgetScale * 250f)

        tooltip.setAnchor(anchor)

        tooltip.show()

        // Added to the HUD before it is positioned at the anchor's current bounds.
        hud.addChild(tooltip)

        val target = anchorBounds(anchor)
        tooltip.positionAt(target)

        anchor.onPress.add(tooltipDismissListener)
        hud.onAfterLayout.add(layoutChangedListener)

        hud.requireStage().sizeEvents.add(screenChangedListener)
    }

    override fun onStop() {
        super.onStop()
        // Hiding is posted to the GL thread, the same thread that shows the tooltip.
        window.glThread.post({ hideTooltip() })
    }

    override fun onLaunch() {
        // log shown
        val helpUrl = helpUrl
        if (helpUrl != null) {
            Analytics.logEvent(helpUrl, null)
        }
        window.glThread.post({
            // If the item began disposing before this post runs, no tooltip is created.
            if (!isDisposing) showTooltip()
        })
    }

    private class StageReadyTask(private val isInitial: Boolean, private val controller: TooltipController) : () -> Unit {

        /**
         * Runs on the worker thread; finish is posted to the window thread and guarded by active so
         * a second hide does not finish twice.
         */
        override fun invoke() {
            if (isInitial) {
                // The text field is used as the feature id to mark as seen.
                val featureId = controller.text
                if (featureId != null) {
                    GeneralOptions.markFeatureSeen(featureId)
                }
            }
            controller.window.glThread.post({
                if (controller.active) {
                    controller.finish()
                }
            })
        }
    }

    /**
     * Supplied by subclasses and read on every show, hide and reposition.
     */
    protected abstract val anchorSprite: Button2

    protected fun setShown(value: Boolean) {
        hasBeenShown = value
    }

}
