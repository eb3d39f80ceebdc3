/*
 * Loads a landscape's seasonal sprite tree and shows it inside the part's display object, reading
 * it either from the packaged assets or from the appdata repository. Every loader comes from
 * createSeasonTask, which hooks loadStartListener and loadTaskListener. The finish listener clears
 * the loading state, swaps the new tree in for the old one and calls landscape.onFinishLoad. While
 * no tree is shown, a SkyTint stub can cover the view. A tree attached over that stub fades in,
 * and the stub is removed once the alpha reaches 1.
 */
package yo.lib.mp.gl.landscape.parts

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureLoader
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.WrapperTask
import app.time.DelayTimer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

open class SpriteTreeSeasonBook(name: String): SeasonBook(name) {
    /**
     * Passed to SpriteTreeDownloadTask for appdata loads and set only by setNativeLandscape.
     */
    private var index = 0
    /**
     * Stays null until setNativeLandscape runs, and while it is null refreshAppdataResource does
     * nothing.
     */
    private var landscapeDir: String? = null
    /**
     * True from attachTree until detachTree.
     */
    @JvmField
    protected var rendered = false
    private var seasonLoadTask: TextureLoader? = null
    protected var spriteTree: SpriteTree? = null
    private var landscapeStub: SkyTint? = null
    /**
     * Season of the load in flight. The finish listener reads it as the season that was loaded,
     * and reloadSeasonIfChanged compares it with the wanted season.
     */
    private var loadingSeasonId: String? = null
    private var seasonFadeTimer: DelayTimer? = null
    /**
     * Fade-in alpha, stepped from 0 up to 1 by fadeTickListener and pushed to the container by
     * applyFadeAlpha.
     */
    private var seasonFadeAlpha = 0f
    /**
     * Set when a refresh arrives while detached, so the next doAttach starts a fresh load instead
     * of reattaching the old tree.
     */
    private var attachPending = false
    /**
     * Raised by the start signal and reset by the finish listener, which logs an error if a finish
     * arrives without a recorded start.
     */
    private var seasonLoadStarted = false
    // 1 - assets, 2 - appdata
    private var fileResidence = 1
    @JvmField
    protected var stubEnabled = true

    /** A folder of the seasons in the assets in place of the landscape's own. */
    var customDir: String? = null

    /** The same folder, under the names the landscapes set it by. */
    var textureName: String?
        get() = customDir
        set(value) {
            customDir = value
        }

    var assetPath: String?
        get() = customDir
        set(value) {
            customDir = value
        }

    /** A season that the book always shows, whatever the moment's (see setSeasonOverride). */
    var season: String? = null
        set(value) {
            field = value
            setSeasonOverride(value)
        }

    /**
     * Registered on the renderer's onDispose in doInit. If the book is attached it reloads at
     * once; otherwise the reload waits for the next doAttach.
     */
    private val onRefresh = object : EventListener<Any> {
        override fun onEvent(e: Any) {
            if (isAttached) {
                startSeasonLoad()
                return
            }

            attachPending = true
        }
    }

    override fun getHasCustomContainer(): Boolean = customContainer != null

    private val loadStartListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            seasonLoadStarted = true
            if (isDisposed) {
                CrashReporter.recordException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed"))
                return
            }
            landscape.onStartLoad()
        }
    }

    /**
     * The listener hooks are removed and both loading fields are cleared before any early return.
     * This matters because doCreatePreloadTask and reloadSeasonIfChanged throw if seasonLoadTask
     * is still set. Every path, including failure and disposal, ends in landscape.onFinishLoad.
     */
    private val loadTaskListener = object: Task.OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (!seasonLoadStarted) {
                logError("Season load start is not recorded, path=" + path)
            }
            seasonLoadStarted = false
            val task = checkNotNull(seasonLoadTask)
            if (task.isRunning) {
                error("seasonLoadTask is running")
            }

            if (!task.isStarted) {
                error("seasonLoadTask was not started")
            }

            val loadedSeasonId = loadingSeasonId

            if (loadedSeasonId == null) {
                error("SeasonBook, loadingSeasonId is null, skipped, this=$this")
            }

            task.onStartSignal.removeListener(loadStartListener)
            task.onFinishCallback = null

            seasonLoadTask = null
            loadingSeasonId = null

            if (!task.isSuccess) {
                landscape.onFinishLoad()
                return
            }

            // After disposal the loaded tree has no owner, so it is disposed here rather than
            // kept.
            if (isDisposed) {
                checkNotNull(task.loadedTree).dispose()
                landscape.onFinishLoad()
                return
            }

            // Recording the shown season lets reloadSeasonIfChanged skip a reload for the same
            // season, and lets refreshAppdataResource find its file.
            fallbackSeasonId = loadedSeasonId

            // The old tree is taken off the display before it is disposed. The new tree is shown
            // only if the book is attached; otherwise doAttach shows it later.
            if (this@SpriteTreeSeasonBook.isAttached) {
                detachTree()
            }
            spriteTree?.dispose()
            spriteTree = task.loadedTree
            val info = landscape.info
            if (spriteTree == null) {
                error("spriteTree is null, loadedSeasonId=${loadedSeasonId}, landscape=${info.id}, task.error=${task.error}, task.isSuccess=${task.isSuccess}, task.isCancelled=${task.isCancelled}")
            }
            if (this@SpriteTreeSeasonBook.isAttached) {
                attachTree()
            }

            landscape.onFinishLoad()
        }
    }

    /**
     * Puts the tree's root under this part's display object and makes it the part's container. A
     * fade-in starts only when a stub is on screen.
     */
    private fun attachTree() {
        rendered = true
        val sprite = checkNotNull(spriteTree)
        val container = checkNotNull(sprite.getRoot())
        (this.dob as DisplayObjectContainer).addChild(container)
        this.container = container
        if (this.landscapeStub != null) {
            startFadeIn()
        }
        onTreeAttached()
    }

    private val fadeTickListener = object: EventListener<Event> {
        override fun onEvent(event: Event) {
            val timer = checkNotNull(seasonFadeTimer)
            // With the 16 ms timer, each tick adds 16 / 600 ≈ 0.027. The alpha therefore passes 1
            // after about 38 ticks and is clamped there before it is applied.
            seasonFadeAlpha += timer.delay / 600f
            if (seasonFadeAlpha > 1f) {
                seasonFadeAlpha = 1f
                timer.stop()
                timer.changeEvent.removeListener(this)
                seasonFadeTimer = null
                // The stub is removed only when the fade has finished, so until then it stays
                // visible behind the fading tree.
                if (landscapeStub != null) {
                    removeLandscapeStub()
                }
            }
            this@SpriteTreeSeasonBook.applyFadeAlpha()
        }
    }

    override fun applySeason() {
        reloadSeasonIfChanged()
    }

    protected fun onTreeAttached() {
    }

    protected fun onTreeDetached() {
    }

    /**
     * Keeps onRefresh subscribed until doDispose removes it.
     */
    override fun doInit() {
        this.renderer.onDispose.addListener(this.onRefresh)
    }

    override fun doAttach() {
        // A refresh that arrived while detached takes priority over whatever tree is still held.
        if (attachPending) {
            attachPending = false
            startSeasonLoad()
            return
        }

        val spriteTree = spriteTree
        // When no tree has loaded yet, the stub fills the view; with stubEnabled false, nothing is
        // shown.
        if (spriteTree == null) {
            if (stubEnabled) {
                createLandscapeStub()
            }
            return
        }

        if (spriteTree.getRoot() == null) {
            error("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$fallbackSeasonId, path=$path")
        }

        // After attaching, the season may have changed while detached, so a load for the new
        // season is started if needed.
        attachTree()
        this.reloadSeasonIfChanged()
    }

    /**
     * Creates the loader without starting it, wrapped in a WrapperTask built with 2000. The finish
     * listener later requires that the loader was started.
     */
    override fun doCreatePreloadTask(): Task? {
        val seasonId = getSeasonId()
        if (seasonLoadTask != null) {
            error("seasonLoadTask is not null, seasonId=${seasonId}")
        }
        loadingSeasonId = seasonId
        val task = createSeasonTask(renderer, seasonId)
        seasonLoadTask = task
        val t = WrapperTask(2000, task);
        t.name = "SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask"
        return t
    }

    override fun doDetach() {
        if (landscapeStub != null) {
            removeLandscapeStub()
        }
        detachTree()
    }

    /**
     * Stops any fade in progress and takes the custom container off the part's display object. It
     * then leaves an empty container in its place; the sprite tree itself is not disposed here.
     */
    private fun detachTree() {
        rendered = false
        onTreeDetached()
        val timer = this.seasonFadeTimer
        if (timer != null) {
            timer.stop()
            timer.changeEvent.removeListener(fadeTickListener)
        }
        this.seasonFadeTimer = null

        val custom = this.customContainer
        if (custom != null) {
            val root = this.dob as DisplayObjectContainer
            if (custom.parent == root) {
                root.removeChild(custom)
            }
        }

        container = DisplayObjectContainer()
    }

    /**
     * A running loader is cancelled. An idle one only loses this book's listeners, so a later
     * finish reaches nothing here.
     */
    override fun doDispose() {
        this.renderer.onDispose.removeListener(this.onRefresh)
        val seasonLoadTask = this.seasonLoadTask
        if (seasonLoadTask != null) {
            logInfo("seasonLoadTask.isRunning()=${seasonLoadTask.isRunning}")
            if (seasonLoadTask.isRunning) {
                seasonLoadTask.cancel()
            } else {
                seasonLoadTask.onStartSignal.removeListener(loadStartListener)
                seasonLoadTask.onFinishCallback = null
            }
            this.seasonLoadTask = null
        }
        spriteTree?.dispose()
        this.spriteTree = null
        seasonFadeTimer?.stop()
        seasonFadeTimer?.changeEvent?.removeListener(fadeTickListener)
        this.seasonFadeTimer = null
        super.doDispose()
    }

    /**
     * Every half-day tick renews the usage mark of the shown season's appdata file.
     */
    override fun doHalfDayTick() {
        refreshAppdataResource()
    }

    fun startFadeIn() {
        // When the renderer reports isDrawNeeded, the animation is skipped: the stub goes at once
        // and the alpha is set straight to 1.
        val fastPlay = checkNotNull(this.landscape.stage).renderer.isDrawNeeded
        if (fastPlay) {
            if (this.landscapeStub != null) {
                removeLandscapeStub()
            }
            this.seasonFadeAlpha = 1f
            applyFadeAlpha()
            return
        }
        // Starting at alpha 0 hides the tree behind the stub until the first tick.
        this.seasonFadeAlpha = 0f
        applyFadeAlpha()
        if (seasonFadeTimer != null) {
            CrashReporter.recordException(IllegalStateException("seasonFadeInTimer != null"))
        }
        val timer = DelayTimer(16)
        timer.changeEvent.addListener(fadeTickListener)
        timer.start()
        this.seasonFadeTimer = timer
    }

    private fun removeLandscapeStub() {
        val manifest = this.dob as DisplayObjectContainer
        val stub = checkNotNull(this.landscapeStub)
        manifest.removeChild(stub)
        stub.dispose()
        this.landscapeStub = null
    }

    private fun applyFadeAlpha() {
        checkNotNull(this.customContainer).alpha = seasonFadeAlpha
    }

    /**
     * Unlike reloadSeasonIfChanged, this always starts a new load. It takes the current tree down,
     * puts up the stub if enabled, and cancels any earlier loader.
     */
    private fun startSeasonLoad() {
        val renderer = this.renderer
        if (customContainer != null) {
            detachTree()
        }
        if (landscapeStub == null && stubEnabled) {
            createLandscapeStub()
        }
        seasonLoadTask?.cancel()
        val seasonId = getSeasonId()
        this.loadingSeasonId = seasonId
        val task = createSeasonTask(renderer, seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    private fun reloadSeasonIfChanged() {
        val seasonId = getSeasonId()
        val currentSeasonId = this.loadingSeasonId
        // A load already in flight for the wanted season is kept. A load for another season is
        // cancelled and dropped, and its loadingSeasonId is cleared.
        if (currentSeasonId != null) {
            if (currentSeasonId == seasonId) {
                return
            } else {
                checkNotNull(this.seasonLoadTask).cancel()
                seasonLoadTask = null
                loadingSeasonId = null
            }
        }
        // The tree already shown is for the wanted season, so there is nothing to load.
        if (this.fallbackSeasonId == seasonId) {
            return
        }
        if (this.seasonLoadTask != null) {
            error("seasonLoadTask is not null, seasonId=${seasonId}")
        }
        this.loadingSeasonId = seasonId
        val task = createSeasonTask(this.renderer, seasonId)
        task.start()
        this.seasonLoadTask = task
    }

    /**
     * setNativeLandscape must run before this to get appdata loading, since fileResidence is read
     * only here.
     */
    private fun createSeasonTask(renderer: MpPixiRenderer, seasonId: String): TextureLoader {
        val task: TextureLoader = when (this.fileResidence) {
            1 -> createAssetTask(renderer, seasonId)
            2 -> createAppdataTask(renderer, seasonId)
            else -> {
                error("Unexpected fileResidence=${this.fileResidence}")
            }
        }
        task.onStartSignal.addListener(this.loadStartListener)
        task.onFinishCallback = this.loadTaskListener
        return task
    }

    private fun createAppdataTask(renderer: MpPixiRenderer, seasonId:String): TextureLoader {
        // The yo.appdataServerUrl setting points the appdata files at another host.
        val serverDir = (System.getProperty("yo.appdataServerUrl") ?: "http://appdata.example") + "/landscape/" + this.landscapeDir
        val filePathInResourceRepo = AppdataServer.buildRelativePathForLandscapeResource(this.landscapeDir + "/" + seasonId)
        val appdataDir = "appdata/landscape/${this.landscapeDir}"
        val task = SpriteTreeDownloadTask(renderer, seasonId, this.index, serverDir, appdataDir)
        task.state = 12
        // The usage mark is made once, on the first change event of the download task.
        task.changed.addOnceListener(object : EventListener<Any> {
            override fun onEvent(e: Any) {
                markAppdataUsage(filePathInResourceRepo)
            }
        })

        // The task is handed to the landscape once, when it starts.
        task.onStartSignal.addOnceListener(object: EventListener<Event> {
            override fun onEvent(e: Event) {
                landscape.addTask(task)
            }
        })
        return task
    }

    private fun createLandscapeStub() {
        if (landscapeStub != null) {
            throw RuntimeException("landscapeStub is not null")
        }

        val landscapeStub = SkyTint(this.view)

        val top = this.view.top
        (this.dob as DisplayObjectContainer).addChild(landscapeStub)
        // The stub reaches one vectorScale above the view's top down to its bottom. For example,
        // with top 100, bottom 400 and vectorScale 2, it gets y 98 and height 302.
        landscapeStub.y = top - 1 * vectorScale
        landscapeStub.width = this.view.getWidth()
        landscapeStub.height = this.view.bottom - top + 1 * vectorScale
        this.landscapeStub = landscapeStub
    }

    /**
     * Requires an attached book with a loaded tree; a null key gives null without touching the
     * tree.
     */
    override fun buildDobForKeyOrNull(key: String?): DisplayObject? {
        if (!this.isAttached) {
            error("SeasonBook is not attached")
        }
        if (key == null) return null
        return checkNotNull(this.spriteTree).createByKey(key)
    }

    private fun createAssetTask(renderer: MpPixiRenderer, seasonId:String): TextureLoader {
        val task: TextureLoader = TextureLoadTask(renderer, resolveAssetPath(seasonId), 4)
        return task;
    }

    private fun resolveAssetPath(seasonId:String): String {
        val assetDir = this.landscape.dir

        return "assets://" + (customDir ?: assetDir) + "/" + seasonId;
    }

    private fun refreshAppdataResource() {
        // Both values are needed: the shown season's id and the appdata folder set by
        // setNativeLandscape.
        if (this.fallbackSeasonId == null || this.landscapeDir == null) return
        val filePathInResourceRepo = AppdataServer.buildRelativePathForLandscapeResource(this.landscapeDir + "/" + this.fallbackSeasonId)
        val t = getWorkerThread()
        // The mark is made on a worker thread, and the book may be disposed before the job runs,
        // so disposal is checked inside the job.
        t.post() {
            if (!isDisposed) {
                markAppdataUsage(filePathInResourceRepo)
            }
        }
    }

    // Marks the season file in the appdata repository as used for the given duration.
    private fun markAppdataUsage(path: String) {
        // The last path segment must be a season id. For example, "a/b/winter" gives "winter"; a
        // path without a slash, or an unknown name, throws.
        val index = path.lastIndexOf("/")
        if (index == -1) error("slash missing in path")
        val season = path.substring(index + 1)
        val toc = SeasonMap.SEASONS
        if (!toc.contains(season)) {
            CrashReporter.setString("season", season)
            CrashReporter.setString("filePath", path)
            error("File name is not a season")
        }
        // The usage period depends on whether crash reporting is enabled.
        val duration = if (Config.crashReportingEnabled) 43200000L else 604800000L

        YoModel.appdataRepo.markFileUsage(path, duration)
    }

    /**
     * Switches later loads to the appdata download path for the given landscape's folder, using
     * index for the tree.
     */
    fun setNativeLandscape(landscape: Landscape, index: Int) {
        this.fileResidence = 2
        this.landscapeDir = AppdataServer.resolveNativeLandscapePath(landscape.info.id)
        this.index = index
    }

    companion object
}
