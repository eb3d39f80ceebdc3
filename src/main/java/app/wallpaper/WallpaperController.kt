/*
 * Decides which location and landscape a live wallpaper engine shows, and keeps its render mode,
 * tilt input and sound volume in step with options and pause state. Work moves between three
 * threads: the worker thread from getWorkerThread, the engine's task runner, where tasks are built
 * and the view is read, and the app thread controller from AppHolder. Most queued runnables
 * recheck disposed when they run. onGlAfterPreload must come first: it sets attached, which
 * landscape selection needs, and shows the wait screen, whose done callback runs setupHomeLocation
 * to subscribe to home location changes. The controller holds at most one OpenLandscapeTask and
 * one SelectLocationTask; a new one cancels the previous, and a pending location switch blocks
 * landscape switches.
 */
package app.wallpaper

import log.Logger
import core.AppHolder
import app.core.AppHost
import app.core.MomentChangeEvent as WidgetMomentChangeEvent
import app.core2.CrashReporter
import app.core2.ThreadRunnable
import app.core2.getWorkerThread
import app.core2.logInfo
import alarm.WallpaperOptions
import app.util3.Utils
import app.waitscreen.WaitScreen
import app.window.SelectLocationTask
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadManager
import sensors.TiltController
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.wallpaper.BackgroundUpdater
import yo.wallpaper.Wallpaper
import android.opengl.GLSurfaceView

class WallpaperController(val engine: Wallpaper.Engine) {

    companion object {
        /**
         * When true, the constructor, dispose, onPause and onResume write extra info logs.
         */
        var debugLog = false
    }

    private var locationReady: Boolean = false
    /**
     * Set only by onGlAfterPreload. Landscape selection posted by updateLandscape is dropped until
     * then, and dispose removes the options and moment listeners only when it is set.
     */
    private var attached: Boolean = false
    /**
     * Set first in dispose and checked at the start of most queued runnables, so work already
     * posted to another thread does nothing after disposal.
     */
    private var disposed: Boolean = false
    /**
     * Records onPause and onResume, so onGlAfterPreload can pause the landscape if a pause came
     * before it.
     */
    private var paused: Boolean = false
    /**
     * Starts true, so the first updateAnimationMode call in static mode pauses the landscape and
     * enables the renderer, while in dynamic mode it returns early.
     */
    private var animating: Boolean = true

    /**
     * Created by createRenderer, enabled only while not in dynamic mode, and disabled on dispose.
     */
    private var renderer: BackgroundUpdater? = null
    /**
     * Enabled by the parallax option, and active only while resumed in dynamic mode.
     */
    val soundController = TiltController()

    /**
     * Set on the worker thread by setupHomeLocation and replaced by atomicSelectLocation. dispose
     * checks isInitialized before unsubscribing, since neither may have run.
     */
    private lateinit var locationInfo: LocationInfo

    /**
     * The landscape still opening; its id counts as the shown one in comparisons, so a repeated
     * request for the same id starts no second task.
     */
    private var pendingLandscape: OpenLandscapeTask? = null
    /**
     * The location switch in progress. While it is set, landscape switches are skipped, and its
     * finish listener starts a landscape update.
     */
    private var pendingLocationTask: SelectLocationTask? = null

    /**
     * Location chosen by a widget moment event; null means "#home" is used.
     */
    private var locationId: String? = null

    private val settingsListener: WaitScreen.DoneCallback = object : WaitScreen.DoneCallback {
        override fun onDone(canceled: Boolean) {
            // Runs once the wait screen shown in onGlAfterPreload is done, canceled or not.
            setupHomeLocation()
        }
    }

    private val locationChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            updateLandscape(false)
        }
    }

    private val homeLandscapeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Always resolves the landscape for "#home", then applies it on the task runner, where
            // the view is read.
            val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
            engine.taskRunner.execute(ThreadRunnable {
                applyLandscape(landscapeId)
            })
        }
    }

    private val noOpListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any?) {
            // NOP
        }
    }

    private val renderListener: EventListener<Any> = object : EventListener<Any> {
        override fun onEvent(e: Any?) {
            // A wait screen change asks for one frame, which matters when the surface renders only
            // when dirty.
            engine.surfaceView.requestRender()
        }
    }

    private val homeDeltaListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // Only deltas flagged home start an update. disposed is checked again on the worker
            // thread because dispose can run between the post and the run.
            if (disposed) return
            val de = e as DeltaEvent
            val locationDelta = de.delta as LocationDelta
            if (locationDelta.home) {
                getWorkerThread().execute(ThreadRunnable {
                    if (disposed) return@ThreadRunnable
                    updateLandscape(false)
                })
            }
        }
    }

    private val randomChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            Logger.info("onRandomLandscapeChange(), currentId=${YoModel.landscapeManager.randomController.currentId}")
            updateLandscape(false)
        }
    }

    private val optionsChangeListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            // An options change after dispose is logged and raised as an exception, while the
            // other listeners return quietly.
            if (disposed)  {
                Logger.error("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            refreshWallpaper()
        }
    }

    private val widgetMomentListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val event = e as WidgetMomentChangeEvent
            // On the task runner the widget's moment is copied into the GL moment model,
            // invalidated and applied.
            engine.taskRunner.enqueue {
                val momentModel = engine.glModel.getMomentModel()
                momentModel.moment.assign(event.moment)
                momentModel.invalidateAll()
                momentModel.apply()
                val location = engine.glModel.getLocation()
                // A switch happens only when the event's location matches neither the shown id nor
                // its resolved id; if the shown location is "#home" and the event names the id it
                // resolves to, nothing switches.
                if (!Utils.equalsNullSafe(location.id, event.locationId) &&
                    !Utils.equalsNullSafe(location.resolvedId, event.locationId)
                ) {
                    pendingLocationTask?.cancel()
                    // Kept so later updateLandscape calls look up this location's landscape
                    // instead of the one for "#home".
                    locationId = event.locationId
                    atomicSelectLocation(event.locationId, false)
                }
            }
        }
    }

    init {
        if (debugLog) Logger.info("WallpaperController()")
    }

    private fun applyLandscape(landscapeId: String) {
        val landscape = engine.view.screen.landscape
        // Ids starting with "#", such as "#home" or "#random", are not accepted here; the id goes
        // to the crash reporter before the exception.
        if (landscapeId.startsWith("#")) {
            CrashReporter.setString("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val info = landscape.getInfo() ?: throw IllegalStateException("Required value was null.")
        // A landscape still opening counts as shown, so a match reopens nothing; a pending
        // location switch also blocks the change.
        val id: String = pendingLandscape?.landscapeId ?: info.id
        if (id == landscapeId) return
        if (pendingLocationTask != null) return
        selectLandscape(landscapeId, false)
    }

    /**
     * immediate reaches only a location switch; a landscape change always goes to selectLandscape
     * with false.
     */
    private fun selectLandscapeIfChanged(locationId: String, landscapeId: String, immediate: Boolean) {
        // A location switch in progress is compared before the shown location. If the location
        // differs, the switch is started instead and TaskFinishListener updates the landscape once
        // it succeeds.
        val shownLocationId: String? = pendingLocationTask?.locationId ?: engine.glModel.getLocation().id
        if (shownLocationId != locationId) {
            atomicSelectLocation(locationId, immediate)
            return
        }
        val info = engine.view.screen.landscape.getInfo()
            ?: throw IllegalStateException("Required value was null.")
        val shownLandscapeId = pendingLandscape?.landscapeId ?: info.id
        // Both ids are normalized, so two forms of the same landscape id don't reopen it.
        if (Utils.equalsNullSafe(
                LandscapeInfo.normalizeId(shownLandscapeId),
                LandscapeInfo.normalizeId(landscapeId)
            )
        ) return
        if (pendingLocationTask != null) return
        selectLandscape(landscapeId, false)
    }

    private fun setupHomeLocation() {
        if (disposed) return
        val waitScreenController = engine.view.waitScreenController
        // The wait screen is started on the calling thread, while the home lookup and all
        // subscriptions happen on the worker thread.
        waitScreenController.onStart.add(noOpListener)
        waitScreenController.onChange.add(renderListener)
        waitScreenController.start()
        val model = AppHost.getInstance().getModel()
        val locationManager = model.locationManager
        getWorkerThread().post {
            if (disposed) return@post
            // "#home" must resolve; a null id raises an exception on the worker thread.
            val id = locationManager.resolveId("#home")
                ?: throw IllegalStateException("Required value was null.")
            val info = LocationInfoCollection.get(id)
            info.onChange.add(homeLandscapeListener)
            locationInfo = info
            locationManager.onChange.add(locationChangeListener)
            engine.glModel.getLocation().onChange.add(homeDeltaListener)
            val moment = engine.glModel.getMomentModel().moment
            // Attaches the GL moment to the weather data for "#home".
            AppHost.getInstance().getWeatherDataSource().attachMoment("#home", moment)
            locationReady = true
            // A landscape picked since the preload, before these listeners, is opened now.
            updateLandscape(false)
            engine.taskRunner.enqueue {
                if (disposed) return@enqueue
                // Render mode is set on the task runner because applyRenderMode checks that it
                // runs on its thread controller's thread.
                applyRenderMode()
            }
        }
    }

    private fun refreshWallpaper() {
        // Must run on the worker thread, since updateVolume asserts it.
        soundController.setEnabled(WallpaperOptions.parallax.isEnabled)
        updateVolume()
        updateLandscape(false)
        engine.taskRunner.post {
            if (disposed) return@post
            // updateAnimationMode requires attached, which becomes true only in onGlAfterPreload.
            if (attached) {
                updateAnimationMode()
            }
            engine.view.screen.invalidate()
        }
    }

    private fun updateAnimationMode() {
        // Dynamic mode runs the landscape and renders continuously. Switching to static pauses the
        // landscape, enables the renderer and sets rendering to when-dirty.
        check(attached)

        val isDynamic = WallpaperOptions.isDynamicMode
        if (animating == isDynamic) return
        animating = isDynamic
        val landscapeController = engine.view.screen.landscapeController
        if (isDynamic) {
            Logger.info("updateAnimationMode() before releaseSleep()")
            landscapeController.releasePause()
        } else {
            Logger.info("updateAnimationMode() before requestSleep()")
            landscapeController.pause()
        }
        renderer?.setEnabled(!isDynamic)
        applyRenderMode()
    }

    private fun applyRenderMode() {
        // Throws if the current thread has no controller, then checks that this is the
        // controller's thread.
        val threadController = ThreadManager.getCurrentController() ?: throw IllegalStateException("Required value was null.")
        threadController.checkThread()
        val view = engine.surfaceView
        view.setRenderMode(if (animating) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        view.requestRender()
    }

    private fun updateLandscape(immediate: Boolean) {
        // Uses the location from the last widget event if there was one, otherwise "#home".
        val locationId = locationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        var landscapeId: String = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val isRandomListening = randomController.onSwitch.hasListener(randomChangeListener)
        // The random switch listener is kept only while the location's landscape is "#random" and
        // the engine is not paused; otherwise it is removed, as onPause also does.
        if ("#random" == landscapeId && !engine.isPaused()) {
            if (!isRandomListening) randomController.onSwitch.add(randomChangeListener)
            randomController.seeCurrent()
        } else if (isRandomListening) randomController.onSwitch.remove(randomChangeListener)
        // The alias is resolved on the calling thread; only the comparison and the selection run
        // on the task runner.
        landscapeId = landscapeManager.resolveLandscapeId(landscapeId)

        engine.taskRunner.post {
            if (disposed) return@post
            // Requests made before onGlAfterPreload are dropped, not queued.
            if (!attached) return@post
            val landscapeId1 = landscapeId
            selectLandscapeIfChanged(locationId, landscapeId1, immediate)
        }
    }

    fun dispose() {
        if (debugLog) Logger.info("WallpaperController.dispose()")
        disposed = true
        // Options and moment listeners and the renderer are touched only if onGlAfterPreload ran.
        if (attached) {
            val weatherModel = AppHost.getInstance().getWeatherDataSource()
            weatherModel?.onMomentChange?.remove(widgetMomentListener)
            YoModel.options.onChange.remove(optionsChangeListener)
            renderer?.disable()
        }
        soundController.setActive(false)
        // A cancelled location task's finish listener returns before updating the landscape, so
        // cancelling here stops further work.
        pendingLandscape?.cancel()
        pendingLandscape = null

        pendingLocationTask?.cancel()
        pendingLocationTask = null

        if (attached) {
            AppHost.getInstance().getModel().locationManager.onChange.remove(locationChangeListener)
        }
        if (::locationInfo.isInitialized) {
            locationInfo.onChange.remove(homeLandscapeListener)
            engine.glModel.getLocation().onChange.remove(homeDeltaListener)
        }

        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(randomChangeListener)) randomController.onSwitch.remove(randomChangeListener)
    }

    fun onGlAfterPreload() {
        // Set before anything else, so the landscape and animation updates started below are not
        // dropped.
        attached = true
        AppHost.getInstance().getWeatherDataSource().onMomentChange.add(widgetMomentListener)
        // Must be called on the task runner thread.
        engine.taskRunner.checkThread()
        val isPaused = paused
        val landscapeController = engine.view.screen.landscapeController
        // If onPause came before this call, the landscape is paused right away.
        if (isPaused) {
            logInfo("glAfterPreload(), before requestSleep() because paused")
            landscapeController.pause()
        }
        engine.taskRunner.enqueue {
            engine.view.waitScreenController.getWaitScreen().show(settingsListener)
        }

        val homeId = locationId ?: "#home"
        // After a refresh, the options subscription and the random listener are set up on the
        // worker thread.
        getWorkerThread().post {
            if (disposed) return@post

            refreshWallpaper()

            val model = YoModel
            val options = model.options
            options.onChange.add(optionsChangeListener)

            val landscapeManager = model.landscapeManager
            val landscapeId = landscapeManager.findLandscapeIdForLocationId(homeId)
            val randomController = landscapeManager.randomController
            if (landscapeId == "#random" && !engine.isPaused()) {
                randomController.seeCurrent()
                if (!randomController.onSwitch.hasListener(randomChangeListener)) {
                    randomController.onSwitch.add(randomChangeListener)
                }
            }
        }
        // Runs after attached is set, so its check passes.
        updateAnimationMode()
    }

    fun onPause() {
        paused = true
        soundController.setActive(false)
        updateVolume()

        // Render mode and the landscape pause run on the task runner only if the view's renderer
        // is ready.
        if (engine.view.renderer.isReady) {
            engine.taskRunner.enqueue {
                applyRenderMode()
                if (attached) {
                    val landscapeController = engine.view.screen.landscapeController
                    if (debugLog) Logger.info("onPause() before requestSleep()")
                    landscapeController.pause()
                }
            }
        }
        // Random switches are ignored while paused; updateLandscape adds the listener again on
        // resume.
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.hasListener(randomChangeListener)) randomController.onSwitch.remove(randomChangeListener)
    }

    fun onResume() {
        paused = false
        soundController.setActive(WallpaperOptions.isDynamicMode)
        updateVolume()

        // Acts only if the model load task has finished and the renderer is ready; otherwise the
        // landscape is not released here.
        if (YoModel.loadTask.isFinished() && engine.view.renderer.isReady) {
            updateLandscape(false)
            engine.taskRunner.post {
                applyRenderMode()
                if (!attached) return@post
                val landscapeController = engine.view.screen.landscapeController
                if (debugLog) Logger.info("onResume() before releaseSleep()")
                landscapeController.releasePause()
            }
        }
    }

    fun updateVolume() {
        // Must be called on the worker thread. The volume comes from the sound option, e.g. 0.5,
        // but is 0 while the engine reports paused.
        getWorkerThread().assertThread()
        var volume = WallpaperOptions.sound.volume
        if (engine.isPaused()) {
            volume = 0f
        }
        engine.soundManager.volume = volume
    }

    fun selectLandscape(landscapeId: String, immediate: Boolean) {
        // Cancelling the previous task leaves only the new one pending.
        pendingLandscape?.cancel()
        val landscapeHost = engine.view.screen.landscapeController.host
        val task = OpenLandscapeTask(landscapeHost, landscapeId)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // The task disposes itself on finish, success or failure, and clears the pending
                // slot while the slot still holds it.
                task.dispose()
                if (pendingLandscape === task) pendingLandscape = null
            }
        }
        // The wait screen is shown for the task, with immediate passed through.
        engine.view.waitScreenController.showForTask(task, immediate)
        pendingLandscape = task
    }

    fun atomicSelectLocation(locationId: String?, immediate: Boolean) {
        // A null location is logged and ignored.
        if (locationId == null) {
            Logger.warning("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = engine.view
        // The location info is swapped on the app thread controller, then the task is built on the
        // task runner, and both steps recheck disposed.
        AppHolder.instance.getThreadController().post {
            if (disposed) return@post
            if (::locationInfo.isInitialized) locationInfo.onChange.remove(homeLandscapeListener)
            val resolvedId = AppHost.getInstance().getModel().locationManager.resolveId(locationId)
                ?: throw IllegalStateException("Required value was null.")
            locationInfo = LocationInfoCollection.get(resolvedId)
            locationInfo.onChange.add(homeLandscapeListener)
            // Only "#home" carries a requested landscape id; other locations leave it null.
            val landscapeId = if ("#home" == locationId) YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home") else null
            engine.taskRunner.post {
                if (disposed) return@post
                val location = engine.glModel.getLocation()
                val task = SelectLocationTask(
                    location,
                    view.screen.landscapeController.host, locationId
                )
                task.requestedLandscapeId = landscapeId
                engine.view.waitScreenController.showForTask(task, immediate)
                // A switch still running is cancelled and replaced.
                val previous = pendingLocationTask
                if (previous != null) {
                    Logger.warning("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
                    previous.cancel()
                }
                pendingLocationTask = task
                task.onFinishCallback = TaskFinishListener()
            }
        }
    }

    fun createRenderer() {
        renderer = BackgroundUpdater(this)
    }

    inner class TaskFinishListener : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as SelectLocationTask
            // The slot is cleared only if it still holds this task, so a cancelled task that
            // finishes late does not clear its replacement.
            if (task == pendingLocationTask) {
                pendingLocationTask = null
            }
            // Cancelled or failed switches stop here; a successful one updates the landscape
            // immediately through the app thread controller.
            if (task.isCancelled() || task.getError() != null) return
            engine.taskRunner.checkThread()
            AppHolder.instance.getThreadController().execute(ThreadRunnable {
                if (disposed) return@ThreadRunnable
                updateLandscape(true)
            })
        }
    }
}
