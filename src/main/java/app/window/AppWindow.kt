/*
 * Drives a weather landscape window through its lifecycle: preload, content start and stop, pause
 * and resume, native windows drawn over it, location and landscape selection, and disposal. Work
 * moves between the caller's thread, the worker thread and the GL thread through post, flush and
 * postLater, and most posted blocks first check disposing. The preload path runs
 * onPreloadFinish(), then afterPreload() on the GL thread, which sets contentReady and starts
 * content, and then the wait screen's done callback, which dispatches onContentReady. Location
 * changes flow through refreshLandscape() and applySelection() into selectLocation() or
 * loadLandscape(), each of which cancels the task it replaces. Subclasses supply the abstract
 * hooks that these steps call.
 */
package app.window

import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import core.AppHolder
import app.time.DelayTimer
import app.waitscreen.WaitScreen
import sensors.TiltController
import app.gl.GlView
import app.landscape.WindowHost
import sound.SoundManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.gl.landscape.core.OpenLandscapeTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationManagerDelta
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.options.GeneralOptions

/**
 * Subclasses implement the protected abstract hooks, which the base class calls from its lifecycle
 * methods. For example, pause() dispatches onPause and then calls onPause(), and resume()
 * dispatches onResume and then calls onResume2().
 */
abstract class AppWindow(val clientItem: String) {
    /**
     * App lifecycle event handlers.
     */
    val onCreate = EventSignal<Any>()
    val onDispose = EventSignal<Any>()
    val onPreloadDone = EventSignal<Any>()
    val onContentReady = EventSignal<Any>()
    val onStart = EventSignal<Any>()
    val onStop = EventSignal<Any>()
    val onResume = EventSignal<Any>()
    val onPause = EventSignal<Any>()
    val onNativeWindowOpened = EventSignal<Any>()
    val onNativeWindowClosed = EventSignal<Any>()
    val onResetToHome = EventSignal<Any>()
    val onSurfaceChanged = EventSignal<Any>()
    var status = 1
    /**
     * Starts true. startApp() clears it and stopApp() sets it. It decides whether afterPreload()
     * starts content and whether the tilt controller starts active.
     */
    var stopped = true
        private set
    /**
     * Starts true, and it is declared before the init block, so the init block's direct check
     * cannot pass. resume() clears it and pause() sets it.
     */
    var paused = true
        private set
    val eventBus = EventCallbacks()
    val momentController: MomentController
        get() = glModel.momentModel.momentController

    /**
     * Running total of the pause steps applied through rotateView(). It changes whether or not
     * content is ready to receive them. Example: a first startContent() brings it from 1 to 0, and
     * a later stopContent() brings it back to 1.
     */
    protected var pendingSteps: Int = 1
        private set

    /**
     * Lazily built DelayTimer with a 60000 ms delay. Its ticks go to selectionListener.
     * disposeTasks() restarts it and startContent() stops it.
     */
    private val  liveTimer: DelayTimer by lazy {
        DelayTimer(60000L, 1).apply {
            changeEvent.add(selectionListener)
        }
    }

    /**
     * Same kind of timer, wired to resetListener. disposeTasks() restarts it and startContent()
     * stops it.
     */
    private val animationQueue: DelayTimer by lazy {
        DelayTimer(60000L, 1).apply {
            changeEvent.add(resetListener)
        }
    }

    /**
     * Parallax follows the options at once, while onUiChange is sent on the GL thread and dropped
     * if disposal has begun by then. Registered in onPreloadFinish() and removed in dispose().
     */
    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            updateParallax()
            // The HUD that listens lives on the GL thread.
            glThreadController.post { if (!disposing) onUiChange.dispatch(null) }
        }
    }

    /**
     * Added to the current location's onChange in afterPreload(). A change to home or info posts
     * DelayedUnpauseAction on the worker, but only when no location selection is pending.
     */
    private val locationChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (disposing) {
                return
            }
            // The casts assume every event on this signal is a DeltaEvent carrying a
            // LocationDelta; any other event throws ClassCastException.
            val delta = (value as DeltaEvent).data as LocationDelta
            if ((delta.home || delta.info) && locationTask == null) {
                getWorkerThread().post(DelayedUnpauseAction(this@AppWindow))
            }
        }
    }

    /**
     * Passed to the wait screen's hide() in scheduleWeatherUpdate(). When the wait screen is done,
     * this leads to onContentReady.
     */
    private val waitPageListener = WaitScreen.DoneCallback {
        notifyContentReady()
    }

    /**
     * Subscribed to the random controller's onSwitch only while the selected landscape is
     * "#random" and the window is not paused. Each switch refreshes the landscape without the
     * reload flag.
     */
    private val randomChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            val currentId = YoModel.landscapeManager.randomController.currentId
            val message = "onRandomLandscapeChange(), currentId=" + currentId
            logInfo(message)
            refreshLandscape(false)
        }
    }

    /**
     * The landscape load last started. loadLandscape() returns it again for the same id and
     * cancels it for another id.
     */
    internal var currentLandscape: OpenLandscapeTask? = null

    /**
     * Finish callback of each SelectLocationTask. It clears locationTask only if the finishing
     * task is still the current one, so a task replaced by a newer selection cannot clear its
     * successor. A task that ends cancelled or with an error stops there. A successful one flushes
     * the GL scheduler and posts SelectLocationAction with the normalized id on the worker.
     */
    private val preloadTaskListener = Task2.OnFinishCallback {
        val task = it.task as SelectLocationTask
        if (task === locationTask) {
            locationTask = null
        }
        if (!task.isCancelled && task.error == null) {
            glThreadController.scheduler.flush()
            val normalizedId = LocationId.normalizeId(task.locationId)
            getWorkerThread().post(SelectLocationAction(normalizedId))
        }
    }

    private val accelerometerListener = ShakeListener()

    /**
     * Created in onPreloadFinish(); touching it before a successful preload throws
     * UninitializedPropertyAccessException, so dispose() touches it only when preloadFinished is
     * set.
     */
    lateinit var accelerometerController: TiltController

    /**
     * Asks for high-accuracy geolocation once the location manager has started, either now or from
     * its onStart signal, and only while not paused. Since paused is still true here, the request
     * in practice comes from resume() or from the later onStart callback.
     */
    init {
        if (YoModel.locationManager.isStarted) {
            if (!paused) {
                requestGeoLocation()
            }
        }
        else {
            YoModel.locationManager.onStart.add {
                if (!paused) {
                    requestGeoLocation()
                }
            }
        }
    }

    /**
     * Receives liveTimer ticks. GoLiveRunnable goes to the GL thread only while active.
     */
    private val selectionListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (active) {
                glThreadController.postRunnable(GoLiveRunnable(this@AppWindow))
            }
        }
    }

    /**
     * Receives animationQueue ticks. onResetToHome is dispatched on every tick, but
     * SelectHomeRunnable is posted only while active.
     */
    private val resetListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            logInfo("onResetToHomeTick")
            onResetToHome.dispatch(null)
            if (active) {
                val runnable = SelectHomeRunnable(this@AppWindow)
                glThreadController.postRunnable(runnable)
            }
        }
    }

    /**
     * The pending SelectLocationTask, or null. selectLocation() replaces and cancels it, and
     * preloadTaskListener clears it on finish. applySelection() takes its id as the last selected
     * location.
     */
    protected var locationTask: SelectLocationTask? = null

    lateinit var guideController: GuideController
    lateinit var gameController: GameController

    lateinit var glModel: WeatherModel
    lateinit var glView: GlView
    lateinit var soundManager: SoundManager
    lateinit var glThreadController: ThreadController
    protected abstract fun onResume2()
    protected abstract fun onContentStart()
    protected abstract fun onContentStop()
    protected abstract fun onPreloadReady()
    protected abstract fun onResetToHome()
    protected abstract fun onPreload()
    protected abstract fun onPause()
    open fun onDisposed() {}
    var stage: TextureAtlas? = null
    /**
     * Set by loadWeather() to the first WeatherRefreshRunnable. While it is set, later calls start
     * no other refresh.
     */
    private var pendingWeatherUpdate: Runnable? = null
    /**
     * Number of native windows drawn over this one. initNativeWindow() sets it from zero,
     * beforeNativeWindowOpen() adds one, and afterNativeWindowClosed() takes one off, clamping at
     * zero.
     */
    var nativeWindowCounter = 0
        private set
    val hasNativeWindow: Boolean
        get() = nativeWindowCounter > 0

    var surfaceWidth = 0
        private set
    private var surfaceHeight = 0
    var resumeRequested = false
    var preloadFinished = false
        private set
    var contentReady = false
        private set
    var locationsReady = false
    var disposing = false
        private set
    /**
     * Must be set before onPreloadFinish() runs, which reads it with checkNotNull. afterPreload()
     * disposes and clears it, and dispose() cancels it.
     */
    var preloadTask: LandscapeLaunchTask? = null
    /**
     * Gates the GL posts made by the timers, surface size changes, native window closing and
     * landscape refresh; while it is false, those requests are dropped.
     */
    var active = false
    val isPaused get() = paused
    val isDisposing get() = disposing
    val glThread get() = glThreadController

    /** The window's role, as the main window and its landscape read it. */
    val mode: Int get() = role
    val controller: GlView get() = glView
    val contentReadyEvent get() = onContentReady
    val isPreloaded get() = preloadFinished
    val isInitialized get() = ::glModel.isInitialized
    val isGlInitialized get() = ::glView.isInitialized
    val isSoundInitialized get() = ::soundManager.isInitialized

    /** The window's weather model, as the TV screen reads it. */
    val model: WeatherModel
        get() = glModel

    /** Told when the options that the HUD shows change (units, formats). */
    val onUiChange = EventSignal<Any>()

    /** Run once, when the preload is done. */
    val preloadCallbacks = ArrayList<() -> Unit>()

    /**
     * What the window does with taps on the landscape: consumeTap answers whether a tap is taken
     * before the landscape sees it (a guide may set it).
     */
    class Input {
        // Renames the JVM getter so it does not clash with the explicit getConsumeTap() below,
        // which has the same JVM signature.
        @get:JvmName("consumeTapHandler")
        var consumeTap: () -> Boolean = { false }

        fun getConsumeTap(): () -> Boolean = consumeTap
    }

    private val input = Input()

    fun getInput(): Input = input

    /** The state of the window's guides. */
    val guideState: GuideController
        get() = guideController

    /** The main thread's queue. */
    val mainQueue: ThreadController
        get() = AppHolder.instance.mainThread

    /** The wait screen that stands before the content until it is ready. */
    val previewController get() = glView.landscapeLoader

    /** Hidden while stopped or while a native window covers it. */
    val isHidden get() = stopped || hasNativeWindow

    /** Set by start() once the preloaded content is applied. */
    var isStarted = false
        private set

    fun setHost(host: WindowHost) {
        glView.host = host
    }

    /**
     * Starts the window once its preload is applied; a second call does nothing unless restart.
     */
    fun start(restart: Boolean) {
        // Example: start(false) called twice runs onWindowStart() once, and start(true) runs it
        // again.
        if (isStarted && !restart) return
        isStarted = true
        onWindowStart()
    }

    protected open fun onWindowStart() {}
    protected open fun onWindowStop() {}

    /**
     * Called on the GL thread when a landscape is chosen for the selected location.
     */
    protected open fun onLandscapeSelected(landscapeId: String, playTransition: Boolean) {
        loadLandscape(landscapeId, false)
    }

    /**
     * The window's role: 1 for the app's own windows; LandscapeLaunchTask turns the egg hunt off
     * for roles 2 and 3.
     */
    open val role: Int get() = 1
    val onUiLoaded = EventSignal<Any>()
    var tutorialAtlas: TextureAtlas? = null

    /**
     * Flushes the worker queue, activates the tilt controller, and stops both timers before the
     * subclass hook runs. On the GL thread, one pause step is released, matching the step added by
     * stopContent(), and weather auto update is turned on.
     */
    private fun startContent() {
        getWorkerThread().flush()
        if (loggingEnabled) {
            logInfo("YoWindow.startContent()")
        }
        accelerometerController.setActive(true)
        stopMainTasks()
        stopAnimationTasks()
        onContentStart()
        glThreadController.post {
            if (disposing) return@post
            rotateView(-1)
            glModel.setWeatherAutoUpdate(true)
        }
    }

    /**
     * Mirror of startContent(). The tilt controller is turned off at once, while one pause step
     * and auto update off are applied on the GL thread. onContentStop() runs without waiting for
     * that post.
     */
    private fun stopContent() {
        getWorkerThread().flush()
        if (loggingEnabled) {
            logInfo("YoWindow.stopContent()");
        }
        accelerometerController.setActive(false);
        glThreadController.post {
            if (disposing) {
                return@post
            }
            if (loggingEnabled) {
                logInfo("YoWindow.stopContent(), before requestPause()")
            }
            rotateView(1)
            glModel.setWeatherAutoUpdate(false)
        }
        onContentStop()
    }

    /**
     * Runs on the GL thread after a successful preload. A cancelled preload leaves contentReady
     * false and the task in place. Otherwise contentReady is set before the preload is applied, so
     * onPreload() and the callbacks can load landscapes and select locations. The callbacks run
     * over a copy; any callback added during the loop is cleared without running.
     */
    private fun afterPreload() {
        val preloadTask = checkNotNull(this.preloadTask)
        if (preloadTask.isCancelled) {
            logInfo("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        contentReady = true
        glView.applyPreload(preloadTask)
        onPreload()
        preloadTask.dispose()
        this.preloadTask = null
        glModel.location.onChange.add(locationChangeListener)
        onPreloadDone.dispatch(null)
        preloadCallbacks.toList().forEach { it() }
        preloadCallbacks.clear()
        glThreadController.scheduler.flush()
        // Content starts here only if the window is not stopped by then. Otherwise startApp()
        // starts it later, since contentReady is already set.
        getWorkerThread().post {
            if (stopped) {
                return@post
            }
            startContent()
        }
        scheduleWeatherUpdate()
    }

    /**
     * Chooses between a location switch and a landscape switch. The last selected location is the
     * pending task's id, else the current id. Example: current "A", pending task for "B", id "B":
     * the ids match, but the pending task makes it return. With id "C", selectLocation("C",
     * refresh) runs instead. With no task and id equal to the current one, the landscape loads
     * only if reloadLandscape is set or the normalized ids differ.
     */
    private fun applySelection(id: String, landscapeId: String, reloadLandscape: Boolean, refresh: Boolean) {
        val currentId = glModel.location.id
        val lastSelectedId = locationTask?.locationId ?: currentId
        val stable = lastSelectedId == id
        if (!stable) {
            selectLocation(id, refresh)
            return
        }
        if (locationTask != null) {
            return
        }
        // The last started load takes precedence over the shown landscape, so a load already
        // started for the same id is not started again.
        val prevLandscapeId = currentLandscape?.landscapeId ?: glView.landscapeView.landscape.info.id
        val isLandscapeChanged = LandscapeInfo.normalizeId(prevLandscapeId) != LandscapeInfo.normalizeId(landscapeId)
        var change = reloadLandscape || isLandscapeChanged
        if (change) {
            loadLandscape(landscapeId, refresh)
        }
    }

    // Positive steps pause the landscape controller, negative steps release the pause
    internal fun rotateView(i: Int) {
        // Example: rotateView(-2) with content ready calls releasePause() twice and lowers
        // pendingSteps by 2. Before content is ready, only pendingSteps changes.
        if (contentReady) {
            val lc = glView.landscapeView.landscapeController
            val abs = Math.abs(i)
            for (k in 0 until abs) {
                if (i > 0) {
                    lc.pause()
                } else {
                    lc.releasePause()
                }
            }
        }
        pendingSteps += i
    }

    /**
     * Registered in onPreloadFinish(). Changes to all locations, the last geolocation, home or the
     * selection refresh the landscape with the reload flag set.
     */
    private fun onLocationManagerChange(event: Event?) {
        val delta = (event as DeltaEvent).data as LocationManagerDelta
        if (delta.all || delta.lastGeoLocation || delta.home || delta.selection) {
            refreshLandscape(true)
        }
    }

    private fun releaseGeoLocation() {
        YoModel.locationManager.geoLocationMonitor.releaseHighAccuracy()
    }

    private fun requestGeoLocation() {
        YoModel.locationManager.geoLocationMonitor.requestHighAccuracy()
    }

    /**
     * Parallax tilt is enabled only when the option is on and tracking is off.
     */
    private fun updateParallax() {
        accelerometerController.setEnabled(GeneralOptions.parallax.isEnabled && !Config.trackingEnabled)
    }

    /**
     * Sets the native window count starting from zero. A non-zero count is recorded with the crash
     * reporter, and IllegalStateException is thrown. The pause is done through RequestPauseAction,
     * which receives the count i.
     */
    fun initNativeWindow(i: Int) {
        if (nativeWindowCounter != 0) {
            CrashReporter.setLong("myNativeWindowCounter", nativeWindowCounter.toLong())
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }

        nativeWindowCounter = i
        onNativeWindowOpened.dispatch(null)
        glThreadController.post(RequestPauseAction(i, this))
    }

    /**
     * Throws if the location has no mainId yet. Weather is loaded on every call, but the repeating
     * refresh starts only when weatherEnabled is set and no refresh runnable exists yet. Its first
     * run happens here, on the calling thread.
     */
    fun loadWeather() {
        getWorkerThread().flush()
        val location = glModel.location
        if (location.mainId == null) {
            throw RuntimeException("Location is not initialized yet, App.isDisposing=" + disposing)
        }
        val weather = location.weather
        weather.loadWeather(true, 0L, true)
        if (!weatherEnabled) {
            return
        }
        if (pendingWeatherUpdate != null) {
            return
        }
        val runnable = WeatherRefreshRunnable(weather, this)
        pendingWeatherUpdate = runnable
        runnable.run()
    }

    /**
     * Throws while content is not ready. If the id matches currentLandscape, that task is returned
     * and no new one is made; a different id cancels it first. The new task gets
     * LandscapeDisposeOnFinish as its finish callback and becomes currentLandscape before it is
     * returned.
     */
    fun loadLandscape(landscapeId: String, reloadLandscape: Boolean): OpenLandscapeTask {
        if (!contentReady) {
            throw IllegalStateException("still preloading")
        }
        val lastLoadTask = currentLandscape
        if (lastLoadTask != null) {
            if (lastLoadTask.landscapeId == landscapeId) {
                return lastLoadTask
            }
            lastLoadTask.cancel()
        }
        val host = glView.landscapeView.landscapeHost
        val task = OpenLandscapeTask(host, landscapeId)
        task.onFinishCallback = LandscapeDisposeOnFinish(task, this)
        glView.landscapeLoader.load(task, reloadLandscape)
        currentLandscape = task
        return task
    }

    /**
     * Flushes the GL thread queue before checking state. Throws while preloading, and a null id is
     * logged and ignored. Otherwise the new SelectLocationTask replaces and cancels any pending
     * one. The wait page is reset at once and told the id on the worker, and the task is handed to
     * the landscape loader.
     */
    fun selectLocation(id: String?, reloadLandscape: Boolean) {
        glThreadController.flush()
        if (!contentReady) {
            throw IllegalStateException("still preloading")
        }
        if (id == null) {
            logError("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val model = glModel.location
        // Selecting the current location again starts no wait page or task; a pending task for
        // another place is cancelled.
        if (model.id == id) {
            locationTask?.cancel()
            locationTask = null
            return
        }
        val host = glView.landscapeView.landscapeHost
        val task = SelectLocationTask(model, host, id)

        locationTask?.cancel()
        locationTask = task
        // A landscape load still under way is the left place's; it is cancelled, so it lands on no other.
        currentLandscape?.cancel()
        task.onFinishCallback = preloadTaskListener

        val waitPage = glView.landscapeLoader.waitScreen.getWaitPage()

        waitPage.reset()
        getWorkerThread().post {
            if (disposing) return@post
            waitPage.selectLocation(id)
        }
        glView.landscapeLoader.load(task, reloadLandscape)
    }

    /**
     * Takes one off the native window count. A close that takes it below zero is recorded as an
     * exception and reset to 0 instead of thrown; for example, count 0 becomes -1, is reported,
     * and goes back to 0. UnpauseAction is posted only while active.
     */
    fun afterNativeWindowClosed(refreshContent: Boolean = true) {
        if (loggingEnabled) {
            logInfo("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=$nativeWindowCounter")
        }
        getWorkerThread().flush()
        nativeWindowCounter -= 1
        if (nativeWindowCounter < 0) {
            CrashReporter.setInt("nativeWindowCounter", nativeWindowCounter)
            CrashReporter.recordException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        onNativeWindowClosed.dispatch(null)
        if (!active) {
            return
        }
        glThreadController.post(UnpauseAction(refreshContent, this))
    }

    /**
     * A second call without resume() in between logs an error and returns. High-accuracy
     * geolocation is released only if the location manager's load task succeeded. The random
     * landscape listener is dropped, so random switches are not followed while paused.
     */
    fun pause() {
        if (loggingEnabled) {
            logInfo("App.pause()")
        }

        if (paused) {
            logError("App.pause(), already paused")
            return
        }

        paused = true
        if (YoModel.locationManager.loadTask.isSuccess) {
            releaseGeoLocation()
        }
        val controller = YoModel.landscapeManager.randomController
        if (controller.onSwitch.hasListener(randomChangeListener)) {
            controller.onSwitch.remove(randomChangeListener)
        }
        onPause.dispatch(null)
        onPause()
    }

    /**
     * Runs when preloadTask finishes, so preloadTask must be non-null. A cancelled run, disposal
     * or a failure returns early (failures go to the crash reporter) and leaves preloadFinished
     * false, so dispose() skips the matching removals. On success it builds the tilt controller,
     * active unless stopped, registers listeners, and posts afterPreload() to the GL thread.
     * onPreloadReady() runs without waiting for that post.
     */
    fun onPreloadFinish() {
        val task = checkNotNull(preloadTask)
        if (loggingEnabled) {
            logInfo("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (loggingEnabled) {
                logInfo("YoWindow.onPreloadFinish(), cancelled")
            }
            return
        }

        if (disposing) return

        val error = task.error
        if (error != null) {
            logError("Preload task finished with an error, error=$error")
            CrashReporter.setString("error", error.toString())
            val exception = IllegalStateException("Preload task finished with an error")
            CrashReporter.recordException(exception)
            return
        }
        preloadFinished = true

        accelerometerController = TiltController()
        accelerometerController.shakeEvent.add(accelerometerListener)
        accelerometerController.setActive(!stopped)

        YoModel.locationManager.onChange.add(::onLocationManagerChange)
        YoModel.licenseManager.updateUserOrigin()

        YoModel.options.onChange.add(optionsListener)
        updateParallax()

        if (stopped) {
            stopContent()
        }

        glThreadController.post {
            if (disposing) {
                return@post
            }
            afterPreload()
        }
        onPreloadReady()
    }

    /**
     * Restarts both timers: each is cancelled and then started again.
     */
    fun disposeTasks() {
        liveTimer.cancel()
        liveTimer.start()
        animationQueue.cancel()
        animationQueue.start()
    }

    /**
     * A call while already resumed logs an error but still goes through. Geolocation is requested
     * only once the location manager has started; before that, the init block's onStart callback
     * does it. The landscape is refreshed only once content is ready.
     */
    fun resume() {
        if (loggingEnabled) {
            logInfo("App.resume()")
        }

        if (!paused) {
            logError("App.resume(), already resumed")
        }

        paused = false

        if (YoModel.locationManager.isStarted) {
            requestGeoLocation()
        }
        onResume.dispatch(null)
        if (contentReady) {
            refreshLandscape(false)
        }
        onResume2()
    }

    /**
     * Returns at once when sound or tracking is enabled in Config. Otherwise it finds the
     * landscape for the selected location and keeps the random listener subscribed only for
     * "#random" while not paused. It consumes the info's isReloadPending flag, clearing it, so
     * only one refresh sees it as true. The result is applied on the GL thread, and only while
     * active.
     */
    fun refreshLandscape(reloadLandscape: Boolean) {
        if (Config.soundEnabled || Config.trackingEnabled) {
            return
        }
        val locationId = YoModel.locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val controller = landscapeManager.randomController
        val hasListener = controller.onSwitch.hasListener(randomChangeListener)
        if ("#random" == landscapeId && !paused) {
            if (!hasListener) {
                controller.onSwitch.add(randomChangeListener)
            }
            controller.seeCurrent()
        }
        else {
            if (hasListener) {
                controller.onSwitch.remove(randomChangeListener)
            }
        }
        val normalizedId = landscapeManager.resolveLandscapeId(landscapeId)
        val info = LandscapeInfoCollection.get(normalizedId)
        var isReloadPending = false
        if (info != null) {
            isReloadPending = info.isReloadPending
            if (isReloadPending) {
                info.isReloadPending = false
            }
        }
        if (active) {
            glThreadController.post {
                if (disposing) {
                    return@post
                }
                // The argument order matters: the consumed reload flag goes to reloadLandscape,
                // and this call's reloadLandscape goes to refresh.
                applySelection(locationId, normalizedId, isReloadPending, reloadLandscape)
            }
        }
    }

    /**
     * Stores the surface size after flushing the worker, even while inactive. onSurfaceChanged is
     * dispatched on the GL thread only while active.
     */
    fun onSurfaceSizeChanged(i: Int, i2: Int) {
        getWorkerThread().flush()
        surfaceWidth = i
        surfaceHeight = i2
        if (!active) {
            return
        }
        glThreadController.post {
            onSurfaceChanged.dispatch(null)
        }
    }

    fun beforeNativeWindowOpenDefault() {
        beforeNativeWindowOpen()
    }

    /**
     * Counts one more native window and, unless refreshContent is false, adds one pause step on
     * the GL thread. afterNativeWindowClosed() passes its own refreshContent on to UnpauseAction.
     */
    fun beforeNativeWindowOpen(refreshContent: Boolean = true) {
        if (loggingEnabled) {
            logInfo("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=" + nativeWindowCounter)
        }
        getWorkerThread().flush()
        nativeWindowCounter += 1
        onNativeWindowOpened.dispatch(null)
        glThreadController.post {
            if (loggingEnabled) {
                logInfo("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (disposing) {
                return@post
            }
            if (refreshContent) {
                rotateView(1)
            }
        }
    }

    /**
     * A call while already started logs an error but still goes through. A running preload's
     * launch timer is started. Content starts here only once contentReady is set; before that,
     * afterPreload() starts it.
     */
    fun startApp() {
        if (loggingEnabled) {
            logInfo("App.onStart()")
        }

        if (!stopped) {
            logError("App.onStart(), already started")
        }

        stopped = false
        onStart.dispatch(null)
        preloadTask?.startLaunchTimer()
        if (contentReady && !disposing) {
            startContent()
        }
    }

    fun resetToHome() {
        onResetToHome()
    }

    /**
     * Mirror of startApp(): a repeated call logs but proceeds, a running preload's launch timer is
     * stopped, and content stops only once it is ready.
     */
    fun stopApp() {
        if (loggingEnabled) {
            logInfo("App.onStop()")
        }

        if (stopped) {
            logError("App.onStop(), already stopped")
        }

        stopped = true
        onStop.dispatch(null)
        preloadTask?.stopLaunchTimer()
        if (contentReady && !disposing) {
            stopContent()
        }
    }

    /**
     * disposing is set right after the GL queue is cancelled, so blocks that check it and run
     * after this point do nothing. The pending tasks are cancelled on the GL thread, while the
     * fields are cleared at once. Listener removal follows the setup stages: contentReady for the
     * location listener, and preloadFinished for the listeners added in onPreloadFinish().
     * onDisposed() comes last.
     */
    fun dispose() {
        if (active) {
            glThreadController.cancelAll(true)
        }
        disposing = true
        preloadTask?.cancel()
        preloadTask = null
        // The location and landscape tasks run on the GL thread: they are cancelled there.
        val tasks = listOfNotNull(locationTask, currentLandscape)
        glThreadController.post { tasks.forEach { it.cancel() } }
        locationTask = null
        currentLandscape = null
        val controller = YoModel.landscapeManager.randomController
        if (controller.onSwitch.hasListener(randomChangeListener)) {
            controller.onSwitch.remove(randomChangeListener)
        }

        if (contentReady) {
            glModel.location.onChange.remove(locationChangeListener)
        }
        if (preloadFinished) {
            YoModel.locationManager.onChange.remove(::onLocationManagerChange)
            accelerometerController.shakeEvent.remove(accelerometerListener)
            accelerometerController.setActive(false)
            YoModel.options.onChange.remove(optionsListener)
        }
        // Because both timers are lazy, reading them here creates them if they were never used.
        liveTimer.changeEvent.remove(selectionListener)
        liveTimer.stop()
        animationQueue.changeEvent.remove(resetListener)
        animationQueue.stop()
        guideController.dispose()
        if (isStarted) onWindowStop()
        onDisposed()
    }

    fun afterNativeWindowClosedDefault() {
        afterNativeWindowClosed()
    }

    private fun stopAnimationTasks() {
        animationQueue.stop()
    }

    private fun stopMainTasks() {
        liveTimer.stop()
    }

    /**
     * Dispatches onContentReady through postLater on the worker, skipped if disposal has begun by
     * then.
     */
    private fun notifyContentReady() {
        getWorkerThread().postLater {
            if (disposing) {
                return@postLater
            }
            onContentReady.dispatch(null)
        }
    }

    /**
     * Waits for the GL stage to be ready, then hides the wait screen with waitPageListener, which
     * leads to onContentReady.
     */
    private fun scheduleWeatherUpdate() {
        val that = this

        glView.stage.onReady(object : Callback2 {
            override fun run() {
                if (disposing) {
                    return
                }
                glView.landscapeLoader.waitScreen.hide(that.waitPageListener)
                return
            }
        })
    }

    companion object {
        /**
         * If false, loadWeather() does not start the repeating weather refresh.
         */
        var weatherEnabled = false
        @JvmField
        var loggingEnabled = true
        val logEnabled get() = loggingEnabled
    }
}
