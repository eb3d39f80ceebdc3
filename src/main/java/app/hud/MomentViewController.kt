/*
 * Builds the time indicator on the first getView call and keeps its clock widget's date visibility
 * and active state in step with the moment model, the HUD view state and the screen's layout mode.
 * A tap on the indicator reveals the HUD when the HUD option is off. A resize of the indicator
 * invalidates the screen. dispose detaches the tap listener and removes the other listeners, but
 * does nothing if the view was never created.
 */
package app.hud

import app.time.DateTimeUtil
import app.ui3.TimeIndicator
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.UiOptions

class MomentViewController(private val screen: LandscapeHudView) {

    private lateinit var view: TimeIndicator
    /**
     * Holds the tap listener so dispose can detach it.
     */
    private var glRoot: TapListener? = null

    private val hudListener = EventListener<DeltaEvent> {
        updateMoment()
    }

    private val momentListener = EventListener<Any> {
        updateMoment()
    }

    private val invalidateListener = EventListener<Any> {
        screen.invalidate()
    }

    private val interactiveListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun handle(event: RsMotionEvent) = updateHudVisibility()
    }

    private fun updateHudVisibility() {
        if (!UiOptions.hud.isVisible) {
            screen.hud.revealHud()
        }
    }

    private fun createView(): TimeIndicator {
        val glModel = screen.window.glModel
        view = TimeIndicator(glModel.momentModel)
        view.setReadConflict(screen.hudReadConflict)
        view.isInteractive = true

        val tapListener = TapListener()
        tapListener.attach(view, interactiveListener)
        glRoot = tapListener

        screen.window.glModel.momentModel.onChange.add(hudListener)
        view.onResize.add(invalidateListener)

        screen.hud.getViewState().onChange.add(momentListener)

        return view
    }

    fun dispose() {
        if (!::view.isInitialized) return
        glRoot?.detach()
        glRoot = null
        screen.window.glModel.momentModel.onChange.remove(hudListener)
        view.onResize.remove(invalidateListener)
        screen.hud.getViewState().onChange.remove(momentListener)
    }

    fun refresh() {
        updateMoment()
    }

    fun getView(): TimeIndicator {
        if (!::view.isInitialized) view = createView()
        return requireView()
    }

    fun requireView(): TimeIndicator {
        return view
    }

    /**
     * The date shows in layout mode 2, or when the moment lies outside the cached day while the
     * view state mode is 1. It also shows when the moment's day starts on or after the local start
     * of the long-term forecast range.
     */
    private fun updateMoment() {
        val momentModel: MomentModel = screen.window.glModel.momentModel
        val viewState = screen.hud.getViewState()
        val longTermGmtRange = screen.window.glModel.location.weather.forecast.longTermGmtRange
        var available = false
        // Without a long-term range, that last condition counts as false.
        if (longTermGmtRange != null) {
            val rangeStart = DateTimeUtil.toLocal(longTermGmtRange.start, momentModel.moment.timeZone)
            available = DateTimeUtil.compareDates(momentModel.moment.dayStartGmt, rangeStart, true) >= 0
        }

        val timeIndicator = requireView()
        val digitalClockWidget = timeIndicator.getClockWidget()

        digitalClockWidget.setDateVisible(
            screen.layoutMode == 2
                || !momentModel.moment.isInCachedDay() && viewState.getMode() == 1
                || available
        )
        // The clock is active only in layout mode 0.
        digitalClockWidget.setActive(screen.layoutMode == 0)
    }

}
