/*
 * Drives a window's launch as a composite task. doStart arms a one-shot stuck-launch timer.
 * startPreloadTask builds the stage, the wait screen and a preload composite of asset, UI-atlas
 * and location-wait tasks. A location id arrives through onFirstLocationKnown or
 * onLocationSelected, and onLocationKnown then asks the model to select it. onLocationInfoReady
 * starts the landscape load inside the preload composite and releases the location-wait task. The
 * location entry points may run before or after startPreloadTask: locationLoadRequested and
 * win.active decide which side calls onLocationKnown, and locationKnown lets it run once.
 */
package app.window

import app.core2.Analytics
import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getEventLoop
import app.core2.logInfo
import app.core2.threadController
import app.gl.GlView
import landscape.LandscapeContext
import app.platform.LocationPermission
import platform.Platform
import app.texture.TextureAtlasTask
import app.time.DateTimeUtil
import app.time.DelayTimer
import app.ui3.ControlSkins
import app.util2.TextUtils2
import app.waitscreen.WaitScreenController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.landscape.core.createLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.PelsaLixOptions
import yo.lib.mp.model.options.GeneralSettings

/**
 * Every lateinit field below is set by one of the start steps, so the methods that read them
 * assume those steps have already run; finishing hands control back through win.onPreloadFinish.
 */
abstract class LandscapeLaunchTask(val win: AppWindow) : CompositeTask() {
    private lateinit var glWaitLocationSelection: ActionTask
    lateinit var uiLoadTask: TextureAtlasTask

    /**
     * Assigned in doStart. onFirstLocationKnown, startLaunchTimer and stopLaunchTimer read it
     * without a check and throw if doStart has not run.
     */
    lateinit var launchStuckTimer: DelayTimer
    lateinit var landscapeId: String
    lateinit var landscapeContext: LandscapeContext

    protected lateinit var mainLoadLandscapeTask: ActionTask
    lateinit var locationId: String
    /**
     * Only read here, by startLaunchTimer, which leaves the timer alone once this is true.
     */
    protected var preloaded: Boolean = false

    /**
     * Set by onLocationSelected so that a startPreloadTask that runs later calls onLocationKnown
     * itself.
     */
    private var locationLoadRequested: Boolean = false
    /**
     * Keeps the latest landscape task after its dispose is queued, so getLandscape can still read
     * from it.
     */
    private var landscapeLoader: LandscapeTask? = null
    /**
     * Stops onLocationKnown from running twice; a second call is reported instead of repeated.
     */
    private var locationKnown = false
    private lateinit var glPreloadTask: CompositeTask

    /**
     * Runs onUiLoadFinished only for a UI load that ended without cancel or error while this
     * launch is still running; otherwise it only logs.
     */
    private val uiLoadFinishCallback: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task
            if (!isFinished() && !task.isCancelled() && task.error == null) {
                onUiLoadFinished()
                return
            }
            logInfo("glOnUiLoadFinish() skipped")
        }
    }

    private val geoLocationListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val locationManager = YoModel.locationManager
            // Released before the cancel check, so each high-accuracy request from
            // createGeoLocationTask gets one release whether or not the task was cancelled.
            locationManager.geoLocationMonitor.releaseHighAccuracy()
            val task = (value as TaskEvent).task as GeoLocationRequestTask
            if (task.isCancelled()) {
                return
            }
            logInfo("onGeoLocationAutoDetectFinish()")
            // The enabled flag is recomputed from platform support and the current permission
            // state.
            locationManager.isGeoLocationEnabled = Platform.isGeoLocationSupported() && LocationPermission.isGranted()
            onFirstLocationKnown(task.locationInfo)
        }
    }

    fun startPreloadTask() {
        // Marks the window active so that a later onLocationSelected posts onLocationKnown to
        // glThread directly.
        win.active = true
        win.glModel = WeatherModel(win.clientItem)
        win.glView = createStage()
        val stage = win.glView
        val core = stage.stage
        core.name = "App stage"
        core.setColor3(1146545)

        landscapeContext = createLandscapeContext()
        val pelsaLixModel = PelsaLixModel(PelsaLixOptions.jsonString)
        landscapeContext.pelsaLixModel = pelsaLixModel

        val screen = WaitScreenController(stage.renderer)
        screen.name = "WaitScreenController.App"
        stage.setScreen(screen)
        val waitSprite = screen.view
        core.addChild(waitSprite)
        waitSprite.isVisible = true
        screen.start()

        glPreloadTask = CompositeTask()
        glPreloadTask.setName("glPreloadTask")
        // The launch task starts the preload as its part; the screen only waits for it.
        screen.waitScreen.loadingTask = glPreloadTask

        // The preload composite gathers stage assets, the UI atlas load and the location wait;
        // startLandscapeLoad adds the landscape task to it later.
        glPreloadTask.add(core.assets.loadTask)

        uiLoadTask = createUiLoadTask()
        uiLoadTask.onFinishCallback = uiLoadFinishCallback
        glPreloadTask.add(uiLoadTask)

        glWaitLocationSelection = ActionTask()
        glWaitLocationSelection.setName("glLocationSelectedTask")
        glPreloadTask.add(glWaitLocationSelection)
        // Started with no action, it stays running until onLocationInfoReady calls done(), which
        // holds glPreloadTask open until a location is chosen.
        glWaitLocationSelection.start()

        add(glPreloadTask)

        // Covers an onLocationSelected that ran while win.active was false and so posted nothing
        // to glThread.
        if (locationLoadRequested) {
            onLocationKnown()
        }
    }

    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished()) {
            return
        }
        // Restarts the stuck timer from zero only when it is idle and the window is not stopped,
        // which gives the rest of the launch a fresh 60000 ms window.
        if (!launchStuckTimer.isRunning && !win.stopped) {
            launchStuckTimer.cancel()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        logInfo("onFirstLocationKnown(), " + if (info == null) "info=null" else "location: ${info.formatTitleWithSubtitle()}, id=${info.id}")
        // A null info is passed on as well; fixedHomeId below shows whether a home resulted.
        locationManager.addFirstAutoDetectedLocation(info)
        locationManager.apply()

        Analytics.sendEvent("on_first_location_known", null)
        if (locationManager.fixedHomeId != null) {
            Analytics.sendEvent("geo_location_found", null)
        } else {
            Analytics.sendEvent("geo_location_not_found", null)
        }
        val resultParams = HashMap<String, String>()
        // With a fixed home set, "found" holds TextUtils2.boolToString(true); without one it holds
        // the false form.
        resultParams["found"] = TextUtils2.boolToString(locationManager.fixedHomeId != null)
        Analytics.sendEvent("geo_location_result", resultParams)

        val enabledParams = HashMap<String, String>()
        enabledParams["result"] = TextUtils2.boolToString(locationManager.isGeoLocationEnabled)
        Analytics.sendEvent("geo_location_enabled", enabledParams)
        // Always continues with the "#home" alias, whatever info was.
        onLocationSelected("#home")
    }

    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        logInfo("onFirstLocationMissing(), locationManager.getIpLocationInfo()=${locationManager.ipLocationInfo}")
        // IP detection starts only when there is no IP result and no detection in flight, so
        // repeated calls don't stack tasks.
        if (locationManager.ipLocationInfo == null && !locationManager.isIpLocationDetectTaskPending()) {
            locationManager.startIpLocationDetectTask()
        }
        val task: Task2? = createFirstLocationTask()
        // A subclass that returns null skips the first-location step, and the launch continues at
        // once with no info.
        if (task == null) {
            onFirstLocationKnown(null)
        } else {
            add(task, true)
        }
    }

    protected fun onLocationSelected(locationId: String) {
        threadController.clear()
        this.locationId = locationId
        // A zero timestamp skips the fallback. For example, a destroy 150000 ms ago exceeds 120000
        // and forces "#home", while one 90000 ms ago keeps the given id.
        val destroyTime = GeneralSettings.appDestroyTimestamp
        // Fall back to home when the app was destroyed more than two minutes ago
        if (destroyTime != 0L && DateTimeUtil.now() - destroyTime > 120000L) {
            // The outer branch works only when the restore window has expired: the load continues
            // with "#home", and the manager is asked to select the reassigned field.
            this.locationId = "#home"
            val model = YoModel
            model.locationManager.selectLocation(this.locationId, true)
            model.locationManager.apply()
        }
        locationLoadRequested = true
        // A new watcher is made on each call. The finish callback in startLandscapeLoad marks it
        // done on threadController.
        mainLoadLandscapeTask = ActionTask()
        mainLoadLandscapeTask.setName("Load Landscape watcher")
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()

        val lm = YoModel.landscapeManager
        val landscapeId = lm.findLandscapeIdForLocationId(this.locationId)
        // For "#random", the random controller's seeCurrent runs before resolveLandscapeId turns
        // the alias into the stored id.
        if (landscapeId == "#random") {
            lm.randomController.seeCurrent()
        }
        this.landscapeId = lm.resolveLandscapeId(landscapeId)
        // When the window is not active yet, startPreloadTask picks this up through
        // locationLoadRequested.
        if (win.active) {
            win.glThread.post {
                // Rechecked on glThread because the launch may finish before the posted block
                // runs.
                if (!isFinished()) {
                    onLocationKnown()
                }
            }
        }
    }

    fun startLandscapeLoad(landscapeId: String, default: Boolean) {
        // Pending glThread work is cleared before the new load is queued.
        win.glThread.clear()
        val landscapeTask = createLandscapeTask(landscapeContext, landscapeId)
        landscapeTask.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val success = landscapeTask.isSuccess
                // onLocationInfoReady passes default as false, so on that path landscapeLoaded
                // ends false even when the load succeeds.
                landscapeContext.landscapeLoaded = default && success
                threadController.post {
                    if (!isFinished() && !mainLoadLandscapeTask.isCancelled()) {
                        mainLoadLandscapeTask.done()
                    }
                }
                // Disposed right after its result is read; getLandscape still reads through
                // landscapeLoader, so its landscape must be taken before this point if it is
                // needed. It is disposed on its thread once the work already queued there has run:
                // a child's progress posted before its finish still reaches it.
                landscapeTask.threadController.post { landscapeTask.dispose() }
            }
        }
        landscapeLoader = landscapeTask
        // Precondition: the preload composite must still be running, otherwise check throws
        // IllegalStateException.
        check(glPreloadTask.isRunning())
        glPreloadTask.add(landscapeTask, true)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // launchStuckTimer exists only if doStart assigned it, so it is stopped only in that case.
        if (::launchStuckTimer.isInitialized) {
            this.launchStuckTimer.stop()
        }
        win.onPreloadFinish()
    }

    override fun doStart() {
        super.doStart()
        if (AppWindow.loggingEnabled) {
            logInfo("Window.preload(), role=" + win.role)
        }
        // A repeated start is reported and returns before a new timer is made, so launchStuckTimer
        // keeps the first start's timer.
        if (win.resumeRequested) {
            CrashReporter.report(java.lang.IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        win.resumeRequested = true
        // Fires one tick after 60000 ms. The listener removes itself on its first change, so it
        // reports at most once.
        val timer = DelayTimer(60000L, 1)
        // Reports a stuck launch once, unless the device is known to trigger it falsely
        val onChange = object : EventListener<Event> {
            override fun onEvent(value: Event?) {
                timer.changeEvent.remove(this)
                val manufacturer = Platform.manufacturer
                val model = Platform.model
                val is_oom = "TrendMicro" == manufacturer || "vivo X9" == model
                if (!is_oom && !Config.debugMode) {
                    CrashReporter.report(java.lang.IllegalStateException("Launch stuck"))
                }
            }
        }
        timer.changeEvent.add(onChange)
        // A paused window does not start the timer here; startLaunchTimer or onFirstLocationKnown
        // can start it later.
        if (!win.isPaused) {
            timer.start()
        }
        this.launchStuckTimer = timer
    }

    fun startLaunchTimer() {
        // Cancel followed by start restarts the 60000 ms count from zero, but only while the
        // preload is not marked done.
        if (!preloaded) {
            launchStuckTimer.cancel()
            launchStuckTimer.start()
        }
    }

    fun stopLaunchTimer() {
        launchStuckTimer.stop()
    }

    protected fun createGeoLocationTask(): Task2 {
        val geoLocationMonitor = YoModel.locationManager.geoLocationMonitor
        // The high accuracy requested here is released by geoLocationListener when the request
        // finishes.
        geoLocationMonitor.requestHighAccuracy()
        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.fastDetection = true
        task.onFinishSignal.add(geoLocationListener)
        task.timeoutMs = 5000L
        return task
    }

    protected abstract fun createFirstLocationTask(): Task2?

    protected abstract fun createLandscapeContext(): LandscapeContext

    protected abstract fun createRenderConfig(): ControlSkins

    protected abstract fun createStage(): GlView

    fun getLandscape(): Landscape {
        // Throws IllegalStateException until startLandscapeLoad has run once.
        return checkNotNull(landscapeLoader).landscape
    }

    private fun onLocationInfoReady() {
        val location = win.glModel.location
        val info = location.info
        if (info == null) {
            throw java.lang.RuntimeException("LocationInfo is null, locationId=${location.id}, resolvedLocationId=${location.resolvedId}")
        }
        val role = win.role
        val eggModel = landscapeContext.pelsaLixModel
        // The day takes the home's time zone, which came with the info, before its date is read.
        landscapeContext.day.apply()
        // Enabled only when every listed condition holds: the notable-date check, an interactive
        // context, a role other than 2 or 3, and both Config flags off.
        eggModel.setEnabled(landscapeContext.day.isNotableDate(4) && landscapeContext.isInteractive() && role != 3 && role != 2 && !Config.trackingEnabled && !Config.soundEnabled)
        // The load starts before glWaitLocationSelection.done(), so glPreloadTask is still running
        // when startLandscapeLoad checks it.
        startLandscapeLoad(landscapeId, false)
        glWaitLocationSelection.done()
    }

    private fun onLocationKnown() {
        if (isFinished()) {
            return
        }
        if (locationKnown) {
            CrashReporter.report(java.lang.IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        this.locationKnown = true
        // Updates the wait page only if it already exists; onUiLoadFinished selects the location
        // on the page it creates.
        val waitPage = win.glView.pageManager.waitScreen.getWaitPageIfCreated()
        waitPage?.selectLocation(this.locationId)
        // The callback rechecks isFinished because it may run after the launch has ended.
        win.glModel.location.select(this.locationId, object : Callback2 {
            override fun run() {
                if (isFinished()) {
                    return
                }
                onLocationInfoReady()
            }
        })
    }

    private fun onUiLoadFinished() {
        val glView = win.glView
        val waitScreen = glView.pageManager.waitScreen
        if (!uiLoadTask.isCancelled()) {
            // The atlas is registered with the stage before the task is cleared.
            val atlas = checkNotNull(uiLoadTask.atlas)
            val stage = glView.stage
            stage.registerAtlas(atlas)
            uiLoadTask.clear()
            val sceneTracker = stage.sceneTracker
            val skins = createRenderConfig()
            sceneTracker.setRenderConfig(skins)
            waitScreen.mediumFontStyle = skins.getPanelFont()
            waitScreen.titleFontStyle = skins.getTitleFont()
            waitScreen.temperatureFontStyle = skins.getTemperatureFont()
            val waitPage = waitScreen.getWaitPage()
            // locationId is lateinit, so it is selected only if onLocationSelected has already set
            // it; otherwise onLocationKnown selects it later.
            if (::locationId.isInitialized) {
                waitPage.selectLocation(this.locationId)
            }
            waitScreen.setCurrentPage(waitPage)
            // Pending events are flushed before the stage colour changes and onUiLoaded is queued.
            val eventLoop = checkNotNull(getEventLoop())
            eventLoop.flush()
            stage.setColor3(0)
            // onUiLoaded is dispatched after a pass through the renderer and then on
            // threadController, and it is skipped if the window is disposing.
            glView.renderer.postRunnable(object : Callback2 {
                override fun run() {
                    threadController.enqueue {
                        if (!win.isDisposing) {
                            win.onUiLoaded.dispatch(null)
                        }
                    }
                }
            })
        }
    }

    private fun createUiLoadTask(): TextureAtlasTask {
        val renderer: MpPixiRenderer = win.glView.renderer
        val task = TextureAtlasTask(renderer)
        task.setName("App.uiLoadTask")
        val textureLoadTask = TextureAtlasLoadTask(renderer, "ui/tutorial", 2)
        textureLoadTask.setOnFinishCallbackFun {
            if (textureLoadTask.isSuccess()) {
                // The tutorial atlas is stored on the window only on success; a failure leaves
                // win.tutorialAtlas unchanged.
                win.tutorialAtlas = textureLoadTask.textureAtlas
            }
        }

        task.add(textureLoadTask, true)
        return task
    }
}
