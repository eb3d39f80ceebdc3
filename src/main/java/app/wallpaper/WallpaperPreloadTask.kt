/*
 * Drives a wallpaper engine from startup to its first weather screen as one composite task. It
 * finishes only when the host model, the first GL surface and a preload group are all done. The
 * model-load callback and the first surface creation each post glAfterHostReady2 to the engine's
 * task runner, and the afterHostReady flag lets only one through. That step builds the preload
 * group, and finishListener turns its result into the screen, fonts and landscape. Location ids
 * from a fixed home or from geolocation detection enter through onLocationKnown.
 */
package app.wallpaper

import app.core.AppHost
import app.core2.Analytics
import app.core2.Callback2
import app.core2.CrashReporter
import app.core2.logInfo
import app.core2.workerThread
import log.Logger
import alarm.WallpaperOptions
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.Task2.OnFinishCallback
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadedTask
import rs.lib.mp.thread.ThreadManager
import app.screen.WeatherScreen
import app.texture.AssetHub
import app.texture.TextureAtlasTask
import app.time.DateTimeUtil
import ui.UiDpi
import app.util2.TextUtils2
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeTask
import yo.lib.mp.gl.landscape.core.LandscapeTaskFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.wallpaper.Wallpaper

class WallpaperPreloadTask(val engine: Wallpaper.Engine): CompositeTask() {
    /**
     * Child of this composite, done at the end of glOnHostReady, so the whole task cannot finish
     * before the model has loaded.
     */
    private lateinit var hostReadyTask: ActionTask
    /**
     * Created in glPreload; glOnLocationKnown adds to it through checkNotNull, so that method must
     * not run before glPreload.
     */
    private var preloadGroup: CompositeTask? = null
    private var uiAtlasTask: TextureAtlasTask? = null
    /**
     * Started in glPreload and done in finishGlPreload; null means preload has not begun or this
     * task was cancelled.
     */
    private var preloadTask: ActionTask? = null
    /**
     * Keeps the preload group open until the landscape load for the selected location finishes;
     * each glOnLocationKnown call replaces it.
     */
    private var locationTask: ActionTask? = null
    /**
     * Not a child of preloadGroup; finishListener takes its landscape, and doFinish cancels it
     * after a cancel.
     */
    private var landscapeLoadTask: LandscapeTask? = null

    /**
     * Non-null only until the first onGLSurfaceCreated, which is how a repeated call is detected.
     */
    private var surfaceCreatedTask: Task2? = null
    private var hostReady: Boolean = false

    private var afterHostReady = false
    /**
     * Last id passed to onLocationKnown, used both to drop repeats and as the start location for
     * glPreload.
     */
    private var pendingLocationId: String? = null
    /**
     * Resolved landscape id for the latest location; preloadLandscape requires it to be non-null.
     */
    private var preloadLandscapeId: String? = null
    var landscape: Landscape? = null

    val isAfterHostReady: Boolean get() = afterHostReady

    override fun doInit() {
        logInfo("WallpaperPreloadTask.doInit(), engine=${engine}")

        hostReadyTask = ActionTask()
        add(hostReadyTask)

        // Both children are started before anything can mark them done, so the composite stays
        // open until each is done.
        val surfaceCreatedTask = ActionTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask

        hostReadyTask.start()
        AppHost.geti().startModelLoad(object : Callback2 {
            override fun run() {
                if (isCancelled) return
                glOnHostReady()
            }
        })
    }

    /**
     * Called when onSurfaceCreated() is called for the first time
     */
    fun onGLSurfaceCreated() {
        if (surfaceCreatedTask == null) {
            Logger.warn("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null

        // Captured now, so the posted step uses the location known at surface creation.
        val locationId = pendingLocationId

        // Runs only if the model has loaded and the host-ready path has not already run the step;
        // otherwise glOnHostReady posts it when the renderer is ready.
        engine.taskRunner.postIfRunning {
            if (isCancelled) return@postIfRunning
            if (!hostReady) return@postIfRunning
            if(afterHostReady) return@postIfRunning
            glAfterHostReady2(locationId)
        }
    }

    private fun glAfterHostReady2(locationId: String?) {
        logInfo("Wallpaper.glAfterHostReady()")

        // Reaching here twice means both posting paths passed their checks, and a second preload
        // group would be built.
        if (afterHostReady) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        afterHostReady= true

        engine.setupStage()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String) {
        Logger.info("Wallpaper.glOnLocationKnown(), locationId=$locationId, isPreview=${engine.isPreview}")

        if (engine.isDestroyed) return

        // finished once the landscape for the location is loaded
        val currentLocationTask = ActionTask()
        currentLocationTask.start()
        // The group cannot finish until preloadLandscape's load callback marks this task done.
        checkNotNull(preloadGroup).add(currentLocationTask)
        locationTask = currentLocationTask
        // Location selection runs on the worker thread; its GL callback runs finishGlPreload,
        // which starts the landscape load.
        workerThread.post {
            if (engine.isDestroyed) return@post
            logInfo("Wallpaper, selecting location, locationId=$locationId, isPreview=${engine.isPreview}")
            engine.glModel.locationService.select(locationId, glCallback = object : Callback2 {
                override fun run() {
                    if (engine.isDestroyed) return
                    finishGlPreload()
                }
            })
        }
    }

    private fun glPreload(startLocationId: String?) {
        logInfo("Wallpaper.glPreload()")

        val renderer = engine.view.renderer

        val preloadGroup = CompositeTask()
        this.preloadGroup = preloadGroup

        val uiAtlasTask = TextureAtlasTask(renderer)
        this.uiAtlasTask = uiAtlasTask
        preloadGroup.add(uiAtlasTask)

        val preloadTask = ActionTask()
        preloadTask.start()
        preloadGroup.add(preloadTask)
        this.preloadTask = preloadTask

        // A known location is selected at once; otherwise detection runs on the worker thread and
        // reports through locationListener.
        if (startLocationId != null){
            glOnLocationKnown(startLocationId)
        } else {
            // detect the location
            workerThread.post {
                if (engine.isDestroyed) return@post

                engine.checkLocationPermission()
                val detect = GeoLocationRequestTask(AppHost.geti().model.locationManager.geoLocationMonitor)
                detect.fastDetection = true
                detect.onFinishSignal.add(locationListener)
                // skipError: a failed detection (no permission, no fix) leaves the home location.
                preloadGroup.add(ThreadedTask(detect, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }

        val assetTask = AssetHub.instance.loadTask
        preloadGroup.add(assetTask)
        preloadGroup.onFinishCallback = finishListener
        preloadGroup.start()
    }

    /**
     * Detaches itself first so it runs once, then ignores a destroyed engine or a cancelled group.
     */
    private val finishListener = object : OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val preloadGroup = checkNotNull(preloadGroup)
            preloadGroup.onFinishCallback = null
            if (engine.isDestroyed) return
            if (e.task.isCancelled) return

            val glView = engine.view
            val stage = glView.getStage()

            val fullScreenParams: MutableMap<String, String> = HashMap()
            // Full screen is logged as the inverse of the shift option, both values as "true" or
            // "false" strings.
            fullScreenParams["value"] = java.lang.Boolean.toString(!WallpaperOptions.shift.isEnabled)
            Analytics.logEvent("wallpaper_full_screen", fullScreenParams)
            val darkGlassParams: MutableMap<String, String> = HashMap()
            darkGlassParams["value"] = java.lang.Boolean.toString(WallpaperOptions.isDarkGlass)
            Analytics.logEvent("wallpaper_dark_glass", darkGlassParams)
            val uiAtlasTask = checkNotNull(uiAtlasTask)
            val atlasTexture = uiAtlasTask.atlasTexture
            // A missing atlas is fatal: an out-of-memory failure is rethrown as its original
            // OutOfMemoryError after tagging the crash report with the current density folder, and
            // any other failure becomes an IllegalStateException.
            if (atlasTexture == null) {
                val error = checkNotNull(uiAtlasTask.atlasTask.error)
                if ("outOfMemory" == error.id) {
                    CrashReporter.setString("source", "UiAtlas load error")
                    CrashReporter.setString("uiDpiId", DensityBuckets.getSizeFolders()[UiDpi.currentIndex()])
                    throw error.cause as OutOfMemoryError
                }
                throw IllegalStateException("uiAtlas is null")
            }
            AssetHub.instance.registerAtlas(atlasTexture)
            preloadGroup.remove(uiAtlasTask)
            uiAtlasTask.clear()

            val stageRoot = engine.view.getStage()

            val screen = WeatherScreen(stageRoot.uiManager)
            stageRoot.sceneTracker.setRenderConfig(screen)

            val waitScreen = glView.waitScreenController.waitScreen
            waitScreen.mediumFontStyle = screen.getPanelFont()
            waitScreen.titleFontStyle = screen.getTitleFont()
            waitScreen.temperatureFontStyle = screen.getTemperatureFont()

            // preloadTask is done only in finishGlPreload after preloadLandscape, so a successful
            // group finish means the load task was set.
            this@WallpaperPreloadTask.landscape = checkNotNull(landscapeLoadTask).landscape
            landscapeLoadTask = null
            engine.initializeWeather()
        }
    }


    private fun finishGlPreload() {
        // Pending event-loop work is flushed before the moment model is read; an empty day date is
        // only reported.
        ThreadManager.getEventLoop().flush()
        if (DateTimeUtil.isEmpty(engine.glModel.momentModel.day.date)) {
            CrashReporter.recordException(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }
        // The landscape load starts before the placeholder is done, and locationTask still holds
        // the group open until that load ends.
        preloadLandscape()
        checkNotNull(preloadTask).done()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Clearing preloadTask makes later location posts return early; a landscape load still
        // running is cancelled on the task runner.
        if (isCancelled) {
            preloadTask = null
            if(engine.view.renderer.isReady) {
                engine.taskRunner.postIfRunning {
                    landscapeLoadTask?.let {
                        if (it.isRunning) it.cancel()
                        landscapeLoadTask = null
                    }
                }
            }
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        val landscapeId = checkNotNull(preloadLandscapeId) { "preloadLandscapeId is null" }
        logInfo("Wallpaper.preloadLandscape(), landscapeId=${landscapeId}")
        val loadTask = LandscapeTaskFactory.create(landscapeContext, landscapeId)
        loadTask.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                logInfo("Wallpaper, LandscapeLoadTask.onFinish()")
                // Marks the current location task done only if it has not finished yet, then
                // clears it.
                checkNotNull(locationTask).let {
                    if (!it.isFinished) {
                        it.done()
                        locationTask = null
                    }
                }
            }
        }

        // If the wait screen shows a page, it is pointed at the same landscape id on the worker
        // thread.
        engine.view.waitScreenController.waitScreen.waitPage?.let{
            val landscapeId = checkNotNull(preloadLandscapeId)
            workerThread.post {
                if (engine.isDestroyed) return@post
                it.selectLocation(landscapeId)
            }
        }
        landscapeLoadTask = loadTask
        loadTask.start()
    }

    private fun glOnHostReady() {
        hostReady = true

        engine.subscribeWeatherUpdates()
        // With a fixed home, pendingLocationId becomes "#home" before it is captured below and
        // passed to glAfterHostReady2.
        if (AppHost.geti().model.locationManager.fixedHomeId != null) {
            onLocationKnown("#home")
        }
        val pendingLocationId = pendingLocationId
        // If the renderer is not ready yet, onGLSurfaceCreated is left to start the post-ready
        // step.
        if (engine.view.renderer.isReady) {
            engine.taskRunner.post {
                if (engine.isDestroyed) return@post
                if (isAfterHostReady) return@post
                glAfterHostReady2(pendingLocationId)
            }
        }

        // The controller applies the options' volume off the render thread, after the host is ready.
        workerThread.post {
            engine.controller.updateVolume()
        }

        hostReadyTask.done()
    }

    private fun onLocationKnown(locationId: String) {
        logInfo("WallpaperPreloadTask.onLocationKnown(), locationId=${locationId}")

        val landscapeManager = YoModel.landscapeManager

        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }

        // Updated even when the id repeats, because the duplicate check comes after it.
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)

        // A repeat such as "#home" from both a fixed home and detection does not start a second
        // selection.
        if (pendingLocationId == locationId) return
        pendingLocationId = locationId
        // Posts are dropped while preloadTask is null, so an id arriving before glPreload only
        // waits in pendingLocationId.
        if (engine.view.renderer.isRendering) {
            engine.taskRunner.post {
                if (engine.isDestroyed) return@post
                if (preloadTask == null) {
                    // preload not started or cancelled
                    return@post
                }
                glOnLocationKnown(locationId)
            }
        }
    }

    private val locationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            e as TaskEvent
            val finishedTask = e.task as GeoLocationRequestTask
            val locationCache =  AppHost.geti().model.locationManager
            // The detected location is stored as the first auto-detected one and applied, then
            // reported as "#home".
            locationCache.addFirstAutoDetectedLocation(finishedTask.locationInfo)
            locationCache.apply()
            onLocationKnown("#home")
        }
    }
}
