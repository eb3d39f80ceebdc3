/*
 * Creates the time bar view on the first getView call and keeps its moment in step with the
 * window's moment model in both directions. A model change is copied into the view, and a user
 * change of the view's moment goes back through the window's moment controller. It also gives the
 * view the forecast day count on landscape context changes, the free-license day limit, and debug
 * options. License and option events must arrive on the worker thread and are reposted to the GL
 * thread.
 */
package app.hud

import landscape.LandscapeContextDelta
import app.timebar.temperature.TimeBarView
import app.window.AppWindow
import app.core2.getWorkerThread
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions

class MomentInfoController(private val win: AppWindow) {
    private val licenseListener: EventListener<Any> = EventListener<Any> {
        getWorkerThread().checkThread()
        win.glThread.post { updateLicenseLimit() }
    }
    private val optionsListener: EventListener<Event> = EventListener<Event> {
        getWorkerThread().checkThread()
        win.glThread.post { updateDebugOptions() }
    }

    /**
     * Only whole-context or day changes recount forecast days. The delta is assumed to be a
     * LandscapeContextDelta.
     */
    private val deltaListener: EventListener<DeltaEvent> = EventListener<DeltaEvent> {
        val deltas = it.delta as LandscapeContextDelta
        if (deltas.all || deltas.day) {
            updateDayCount()
        }
    }

    private fun createView(): TimeBarView {
        val glModel = win.glModel
        val landscapeView = win.glView

        view = TimeBarView(glModel.location, glModel.momentModel)

        landscapeView.hud.landscapeContext.onChange.add(this.deltaListener)
        glModel.momentModel.moment.changeEvent.add(this.momentListener)
        // The model's moment is copied before timeListener is added, so this first copy is not
        // sent back to the moment controller.
        requireView().moment.assign(glModel.momentModel.moment)
        requireView().moment.changeEvent.add(this.timeListener)
        updateDayCount()
        updateLicenseLimit()
        val model = YoModel
        model.licenseManager.onChange.add(this.licenseListener)
        updateDebugOptions()
        model.options.onChange.add(this.optionsListener)
        return requireView()
    }

    fun dispose() {
        val model = YoModel
        model.licenseManager.onChange.remove(this.licenseListener)

        // The license listener is removed in every case. The other listeners exist only once the
        // view was created.
        if (!this::view.isInitialized) return

        requireView().moment.changeEvent.remove(this.timeListener)
        win.glModel.momentModel.moment.changeEvent.remove(this.momentListener)
        win.glView.hud.landscapeContext.onChange.remove(this.deltaListener)
        model.options.onChange.remove(this.optionsListener)
    }

    /**
     * timeListener is detached while the model's moment is copied in. Otherwise the copy would be
     * pushed back to the moment controller as a user change.
     */
    private val momentListener: EventListener<Event> = EventListener<Event> {
        val glModel = win.glModel
        requireView().moment.changeEvent.remove(this.timeListener)
        requireView().moment.assign(glModel.momentModel.moment)
        requireView().moment.changeEvent.add(this.timeListener)
    }

    /**
     * A user change of the view's moment updates the time display at once and is then sent to the
     * window's moment controller, and the window's moment tells its change to the landscape.
     */
    private val timeListener: EventListener<Event> = EventListener<Event> {
        win.glView
            .landscapeView
            .timeIndicatorController
            .refresh()
        val moment = requireView().moment
        win.momentController.setInstantMoment(moment)
        win.glModel.momentModel.moment.dispatchChangeIfDirty()
    }

    private lateinit var view: TimeBarView

    /** The time bar, under the name that the tablet screen and the tutorials use. */
    val temperatureBar: TimeBarView
        get() = getView()

    fun getView(): TimeBarView {
        if (!this::view.isInitialized) {
            view = createView()
        }
        return requireView()
    }

    fun requireView(): TimeBarView {
        return view
    }

    private fun updateLicenseLimit() {
        val licenseManager = YoModel.licenseManager
        // A free license limits the bar to getLimitedDaysCount days; otherwise -1 is passed.
        val limit = if (licenseManager.isFree) licenseManager.getLimitedDaysCount() else -1
        requireView().setLimitedDaysCount(limit)
    }

    private fun updateDebugOptions() {
        val timeBarView = requireView()
        val options = DebugOptions
        timeBarView.setTomorrowVisible(options.isTomorrowVisible)
        requireView().setMinHoursToFillScreen(options.minHoursToFillScreen)
    }

    private fun updateDayCount() {
        val dayCount = win.glModel.location.weather.forecast.findForecastDayCount()
        requireView().setDayCount(dayCount)
    }
}
