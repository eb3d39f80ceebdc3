/*
 * Ties a LandscapeHost to app-wide state. attach installs a landscape and subscribes to the host's
 * switch signal, the landscape's events, tilt changes and option changes. dispose removes those
 * subscriptions. Each switch moves the event listener to the new landscape and reruns
 * loadLandscape, which bumps that landscape's open counter on the worker thread. Option changes
 * re-read remote config and push flags to the landscape context on the host's thread, while tilt
 * changes post a parallax update to the stage thread. pause and releasePause share a counter, so
 * nested pauses resume play only when all of them are released.
 */
package yo.lib.mp.gl.landscape.core

import app.core2.Callback2
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import landscape.LandscapeContext
import sensors.TiltController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions
import rs.lib.mp.pixi.getStage
import rs.lib.mp.pixi.getThreadController

/**
 * Controls landscape switching, pausing and tilt parallax for a [LandscapeHost].
 */
abstract class LandscapeController(
    val host: LandscapeHost,
    val context: LandscapeContext
) {
    private var currentLandscape: Landscape? = null
    private var started = false
    /**
     * Net count of pause minus releasePause calls; it also changes before attach, and attach
     * starts the host paused unless the count is exactly 0.
     */
    private var pauseCount = 0
    @JvmField
    protected var disposed = false
    val dispatcher = DispatchQueue()

    private val hostEventListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Unchecked cast, so any other event type dispatched by the landscape throws here.
            value as LandscapeHostEvent
            logInfo("onLandscapeHostEvent(), e.type=${value.type}")
            if (value.type == "openAlarmClock") {
                dispatcher.getOpenAlarmClockAction().invoke()
            }
        }
    }

    private val landscapeChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            if (!disposed) {
                applyRemoteConfig()
            }
        }
    }

    private val threadListener = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            host.context.getStage().getThreadController().post { updateScroll() }
        }
    }

    private val recomputeListener = object : EventListener<Event> {
        override fun onEvent(value: Event?) {
            // Moves hostEventListener from the previous landscape to the switched-in one, so only
            // the current landscape's events reach it.
            currentLandscape?.eventSignal?.removeListener(hostEventListener)
            currentLandscape = host.getLandscape()
            currentLandscape?.eventSignal?.addListener(hostEventListener)
            loadLandscape()
        }
    }

    private fun loadLandscape() {
        onLoadStart()
        // The id is read on the calling thread; the lookup and counter update run later on the
        // worker thread, and are skipped once disposed.
        val landscapeId = host.getLandscape().info.id
        getWorkerThread().post {
            if (disposed) return@post
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            if (landscapeInfo == null) {
                // A missing info record is noted for crash reports, and its counter and
                // onLandscapeOpened are skipped.
                CrashReporter.setString("landscapeId", landscapeId)
                logError("landscapeInfo not found")
                return@post
            }
            landscapeInfo.openCounter = landscapeInfo.openCounter + 1
            onLandscapeOpened(landscapeId)
            landscapeInfo.apply()
        }
    }

    private fun applyRemoteConfig() {
        val remoteConfig = YoModel.remoteConfig
        val generalOptions = GeneralOptions
        // Options and remote config are read here; only the captured values reach the host's
        // thread in the callback below.
        val haveFunEnabled = generalOptions.haveFun.isEnabled
        val magicParallaxEnabled = remoteConfig.getBoolean("photo_landscape_magic_parallax")
                && generalOptions.toAnimatePhotoLandscapes
        val medMaskPercent = remoteConfig.medMaskPercent

        prepareSettings()
        host.getThreadController().execute(object : Callback2 {
            override fun run() {
                val landscapeContext = host.context
                landscapeContext.setHaveFunEnabled(haveFunEnabled)
                landscapeContext.setMagicParallaxEnabled(magicParallaxEnabled)
                landscapeContext.medMaskPercent = medMaskPercent.toFloat()
            }
        })

    }

    protected abstract fun prepareSettings()

    open fun attach(landscape: Landscape) {
        started = true

        // Throws if the context has no stage yet, so attach needs a stage-bound context.
        val screen = context.stage
            ?: throw IllegalStateException("Required value was null.")
        context.screenWidth = screen.width
        context.screenHeight = screen.height

        host.setLandscape(landscape)
        currentLandscape = landscape
        landscape.eventSignal.addListener(hostEventListener)
        host.landscapeSwitched.addListener(recomputeListener)
        host.isPlay = pauseCount == 0
        // On the worker thread, an immediate updateScroll applies the current tilt before any
        // tilt-change event arrives, and later changes go through threadListener.
        getWorkerThread().post {
            val landscapeView = getLandscapeView()
            if (landscapeView != null) {
                host.context.getStage().getThreadController().post { updateScroll() }
                landscapeView.getTiltChangedEvent().addListener(threadListener)
            }
        }
        // The options listener is registered only after the first applyRemoteConfig in this same
        // post.
        getWorkerThread().post {
            applyRemoteConfig()
            YoModel.options.onChange.addListener(landscapeChangeListener)
        }
        loadLandscape()
    }

    protected abstract fun getLandscapeView(): TiltController?

    open fun dispose() {
        disposed = true
        if (started) {
            host.landscapeSwitched.removeListener(recomputeListener)
            getWorkerThread().post {
                val landscapeView = getLandscapeView()
                landscapeView?.getTiltChangedEvent()?.removeListener(threadListener)
            }
            getWorkerThread().post {
                if (YoModel.options.onChange.hasListener(landscapeChangeListener)) {
                    YoModel.options.onChange.removeListener(landscapeChangeListener)
                }
            }
        }
        currentLandscape?.let {
            it.eventSignal.removeListener(hostEventListener)
            currentLandscape = null
        }
    }

    fun releasePause() {
        pauseCount--
        if (!started) return
        logInfo("releasePause(), host=${host}")
        // Must run on the host's thread, but this check is made only after attach.
        host.getThreadController().assertThread()
        if (pauseCount <= 0) {
            host.isPlay = true
        }
    }

    fun pause() {
        pauseCount++
        if (!started) return
        if (pauseCount > 0) {
            host.isPlay = false
        }
    }

    private fun updateScroll() {
        val tiltController = checkNotNull(getLandscapeView())
        val point = tiltController.getTilt()
        // With parallax off, the offset is reset to 0,0 even while paused; with it on, tilt is
        // applied only while playing.
        if (!host.context.isParallaxEnabled()) {
            applyOffset(0f, 0f)
            return
        }
        if (!host.isPlay) return
        applyOffset(point.x, point.y)
    }

    private fun applyOffset(tx: Float, ty: Float) {
        val landscape = host.getLandscape()

        val landscapeAnimationManager = landscape.getAnimationManager()
        // Skips while the land width is still 0 or the manager is locked.
        if (landscapeAnimationManager.landWidth == 0) return
        if (landscapeAnimationManager.isLocked) return

        landscapeAnimationManager.setParallaxAngles(tx, ty)

    }

    protected open fun onLoadStart() {

    }

    protected open fun onLandscapeOpened(landscapeId: String) {

    }

}
