/*
 * Combines a location's current and forecast weather and republishes their changes and loading
 * work as one object. Each part's change event sets its flag in a pending delta, and apply() sends
 * that delta as a single CHANGE event on onChange. Each part's new load task is added to one
 * shared composite task. onNewTask announces the composite when it starts, and the composite is
 * forgotten when it finishes. Delta methods check the location's thread, while task and loading
 * methods check the worker thread.
 */
package yo.lib.mp.model.location.weather

import app.core2.workerThread
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NewTaskEvent
import rs.lib.mp.task.Task2
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {

    var onChange = EventSignal<Event>()

    var onNewTask = EventSignal<Event>()

    @JvmField
    var current = CurrentWeather(location)

    @JvmField
    var forecast = ForecastWeather(location)

    private val onCurrentTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).task)
        }
    }

    private val onCurrentChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Marks only the current flag, then applies at once, so each current change is
            // dispatched right away together with any flags already pending.
            var delta = requestDelta()
            delta.current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).task)
        }
    }

    private val onForecastChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val delta = requestDelta()
            delta.forecast = true
            apply()
        }
    }

    /**
     * Pending changes since the last apply(), or null when there is nothing to dispatch.
     */
    private var myDelta: LocationWeatherDelta? = null
    private val myWeatherUpdateWatcher = CompositeTask().apply {
        name = "WeatherReady"
        isWatcher = true
    }

    var weatherTask: CompositeTask? = null

    init {
        current.onNewTask.addListener(onCurrentTaskLaunch)
        current.onChange.addListener(onCurrentChange)
        forecast.onNewTask.addListener(onForecastTaskLaunch)
        forecast.onChange.addListener(onForecastChange)
    }

    fun apply() {
        location.threadController.checkThread()
        val delta = myDelta ?: return
        val e = DeltaEvent(Event.CHANGE, delta)
        // Cleared before dispatch, so a listener that calls requestDelta() starts a new delta
        // instead of changing the one being delivered.
        myDelta = null
        onChange.dispatch(e)
    }

    fun dispose() {
        current.onNewTask.removeListener(onCurrentTaskLaunch)
        current.onChange.removeListener(onCurrentChange)
        current.dispose()

        forecast.onNewTask.removeListener(onForecastTaskLaunch)
        forecast.onChange.removeListener(onForecastChange)
        forecast.dispose()

        // Posted to the worker thread because weatherTask is created and cleared there in
        // handleWeatherLoadTaskLaunch.
        workerThread.post {
            val task: Task2 = weatherTask ?: return@post
            if (task.isRunning) {
                task.cancel()
            }
        }
    }

    fun getDelta(): LocationWeatherDelta? {
        location.threadController.checkThread()
        return myDelta
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        workerThread.checkThread()
        var task = weatherTask
        if (task == null) {
            task = CompositeTask()
            task.label = "Location Weather load"
            task.name = task.label
            this.weatherTask = task
        }
        // Once the shared task has finished, later load tasks are not added to it.
        if (task.isFinished) return
        task.add(loadTask, true, null)
        // Only the launch that finds the composite idle attaches listeners and starts it; later
        // launches just add children to it.
        if (task.isRunning) return
        val onStart = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onNewTask.dispatch(NewTaskEvent(task))
            }
        }
        val onFinish = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                task.onStartSignal.removeListener(onStart)
                task.onFinishSignal.removeListener(this)
                // Clearing this lets the next load launch create a new composite task.
                weatherTask = null
            }
        }
        task.onStartSignal.addOnceListener(onStart)
        task.onFinishSignal.addOnceListener(onFinish)
        task.start()
    }

    fun loadWeather(updateDb: Boolean, now: Long, ifNeeded: Boolean) {
        workerThread.checkThread()
        current.loadWeather(updateDb, now, ifNeeded)
        forecast.loadWeather(updateDb, now, ifNeeded)
    }

    fun locationInfoChange(delta: LocationInfoDelta) {
        workerThread.checkThread()
        // A change limited to the landscape (all is false, landscape is true) leaves the weather
        // alone; any other change makes both parts reload.
        if (!delta.all && delta.landscape) return
        current.locationChange()
        forecast.locationChange()
    }

    fun locationSelected() {
        workerThread.checkThread()
        current.locationChange()
        forecast.locationChange()
    }

    /**
     * Creates the pending delta lazily. Flags set on it accumulate until apply() dispatches and
     * clears it.
     */
    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationWeatherDelta()
            myDelta = delta
        }
        return delta
    }

    fun weatherUpdateStart(task: Task2) {
        workerThread.checkThread()
        myWeatherUpdateWatcher.add(task)
    }
}
