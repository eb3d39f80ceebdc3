/*
 * Loads a landscape from a URL in stages that all feed one shared composite preload task. On the
 * worker thread it builds the main task, which may delete a cached copy and then loads the
 * manifest. When that succeeds, a fresh info object is synced into the same preload task. When the
 * sync is ready, the info is applied and the night-view part preloads its views into that task
 * too. doLoad must run before these callbacks, because they require preloadTask to be set, and
 * dispose cancels it.
 */
package fenneren

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logInfo
import app.time.DateTimeUtil
import java.util.concurrent.atomic.AtomicReference
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileLocation
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadedTask
import rs.lib.mp.task.WrapperTask
import yo.lib.mp.gl.landscape.core.DeleteLandscapeTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.ServerVersionCheckTask
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import rs.lib.mp.pixi.isDisposed

class FenneRen(val url: String?): Landscape() {
    /**
     * Shared by doLoad and the finish callbacks, which append later stages so the preload only
     * ends after all of them. It is null before doLoad and after dispose, and then checkNotNull in
     * the callbacks throws.
     */
    private var preloadTask: CompositeTask? = null
    private lateinit var glInfo: LandscapeInfo
    /**
     * A failed load or a disposed landscape is ignored. A missing collection entry is reported to
     * the crash reporter instead of thrown, and then no timestamps are touched.
     */
    private val onManifestLoaded = Task2.OnFinishCallback {
        val task = it.task as LandscapeManifestLoadTask
        if (!task.isSuccess) return@OnFinishCallback
        if (isDisposed()) {
            return@OnFinishCallback
        }
        val info = LandscapeInfoCollection.get(task.landscapeId)
        if (info == null) {
            CrashReporter.setString("url", url.toString())
            CrashReporter.setString("loadTask.getLandscapeId()", task.landscapeId)
            CrashReporter.recordException(IllegalStateException("info is null"))
        } else if (LandscapeInfo.isRemote(checkNotNull(info.id))) {
            // Touch landscape on landscape open: update downloaded landscape file timestamp.
            updateFilesTimestamp(info!!)
            // if last server check was long ago, check for updates on the server
            checkServerVersion(info!!)
            // Both the info and the collection are applied, so the new expiry and check timestamps
            // are persisted.
            info!!.apply()
            LandscapeInfoCollection.apply()
        }
    }

    /**
     * Becomes true only after the main task succeeds and never goes back to false.
     */
    var downloadStarted = false
        private set
    private val onSyncFinished = Task2.OnFinishCallback {
        if (!it.task.isSuccess) return@OnFinishCallback
        downloadStarted = true
        // A new info built from the URL, separate from the collection entry used in
        // createMainTask.
        glInfo = LandscapeInfo(url.toString())
        var syncTask = glInfo.syncToMainInfo()
        // Appending the sync task to preloadTask keeps the overall preload open until the sync
        // finishes.
        checkNotNull(preloadTask).add(syncTask)
        syncTask.onFinishCallback = onInfoReady
    }

    /**
     * Throws unless both the info and its default view carry manifests, so applyInfo never sees a
     * partial manifest.
     */
    private val onInfoReady = Task2.OnFinishCallback {
        if (!it.task.isSuccess) return@OnFinishCallback
        val info = glInfo
        check(info.hasManifest)
        if (!info.defaultView.hasManifest) throw IllegalStateException("glInfo.defaultView Manifest missing")
        applyInfo(glInfo)
        localPath = glInfo.localPath
        // The view preloads join the same preloadTask, so it finishes only after they do.
        mainTaskRunner.preloadViews(checkNotNull(preloadTask))
    }
    val mainTaskRunner = NightViewPart()

    init {
        parts.add(mainTaskRunner)
    }

    /**
     * Cancels an unfinished preload before super disposal, so later stages are not appended to a
     * task that is being torn down.
     */
    override fun doDispose() {
        val t = preloadTask
        if (t != null) {
            if (!t.isFinished) {
                t.cancel()
            }
            preloadTask = null
        }
        super.doDispose()
    }

    override fun doLoad(parent: CompositeTask) {
        val b = CompositeTask()
        // The builder defers createMainTask until the threaded task runs it on the worker thread.
        var loadTask = ThreadedTask(getWorkerThread(), object : TaskBuilder {
            override fun build(): Task2 {
                return this@FenneRen.createMainTask()
            }
        })
        loadTask.onFinishCallback = onSyncFinished
        b.add(loadTask)

        b.name = "FenneRen.myLoadTask, uri=$url"
        // Starting b also hands it to startTask.
        b.onStartSignal.addListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                startTask(b)
            }
        })

        // It joins the parent as a successive child. preloadTask is assigned right after, and the
        // callbacks need it to be set before they fire.
        parent.add(WrapperTask(2000, b), false, "successive")
        b.name = "FenneRen.myPreloadTask, uri=$url"
        preloadTask = b
    }

    override fun toString(): String {
        val info = currentInfo()
        // Prefers the manifest name, then the URL, then the default string.
        if (info != null && info.manifest.name != null) {
            return info.manifest.name!!
        }
        return url ?: super.toString()
    }

    private fun createMainTask(): CompositeTask {
        getWorkerThread().assertUiThread()
        val uri = url.toString()
        val result = CompositeTask()
        result.setName("FenneRen.mainTask()")
        // Held in an AtomicReference so RedownloadListener can read the entry that was created or
        // found here.
        val info = AtomicReference<LandscapeInfo?>(LandscapeInfoCollection.get(uri))
        if (info.get() == null) {
            val newInfo = LandscapeInfo(uri)
            info.set(newInfo)
            LandscapeInfoCollection.put(newInfo)
        }
        // If no cached files exist, the pending flag is simply cleared. Otherwise a delete runs
        // first, and the flag is cleared only if that delete succeeds.
        if (info.get()!!.isRedownloadPending) {
            val name = LandscapeServer.parseShortId(uri)
            val localPath = LandscapeServer.resolveCachePath(name)
            if (!FileLocation(localPath).exists()) {
                info.get()!!.isRedownloadPending = false
                info.get()!!.apply()
                LandscapeInfoCollection.apply()
            } else {
                val deleteTask = DeleteLandscapeTask(uri)
                result.add(deleteTask, false, "successive")
                val listener: EventListener<Event> = RedownloadListener(deleteTask, info)
                deleteTask.onFinishSignal.addListener(listener)
            }
        }
        // Added as a successive task, so the manifest loads after any delete.
        var manifestTask = LandscapeManifestLoadTask(url.toString())
        manifestTask.onFinishCallback = onManifestLoaded
        result.add(manifestTask, false, "successive")
        return result
    }

    /**
     * Example: last check at T, now T + 86400001 ms, so a check starts; an empty timestamp always
     * triggers one.
     */
    private fun checkServerVersion(info: LandscapeInfo) {
        val landscapeId = info.id
        val time = DateTimeUtil.now()
        val lastChecked = info.serverVersionCheckTimestamp
        // check at most once a day
        if (LandscapeInfo.isRemote(landscapeId) && (DateTimeUtil.isEmpty(lastChecked)
            || time > lastChecked + 86400000L)) {
            logInfo("CheckLandscapeServerVersion for $landscapeId")
            // The timestamp is stamped before the task starts, so even a failed check waits
            // another day. It is persisted only when the caller applies the info.
            info.serverVersionCheckTimestamp = time
            var task = ServerVersionCheckTask(landscapeId)
            task.start()
        }
    }

    /**
     * Pushes expiry to now plus one week, for example now N becomes N + 604800000 ms. Nothing is
     * saved here; onManifestLoaded applies the info afterwards.
     */
    private fun updateFilesTimestamp(info: LandscapeInfo) {
        val lastUsed = info.filesExpirationGmt
        val landscapeId = info.id
        logInfo("FenneRen.updateLandscapeFileTimestamp(), id=$landscapeId"
            + ", lastUsed=" + if (DateTimeUtil.isEmpty(lastUsed)) "?" else DateTimeUtil.formatDateTime(lastUsed) + " GMT")
        val oneWeek = 604800000L
        info.filesExpirationGmt = DateTimeUtil.now() + oneWeek
    }

    override fun doInit() {
        mainTaskRunner.init()
    }

    /** Whether the landscape's own info has come with its manifest (see onInfoReady). */
    fun isManifestLoaded(): Boolean = ::glInfo.isInitialized && glInfo.hasManifest

    /**
     * On a failed delete the pending flag stays set, so the next createMainTask tries the
     * redownload again.
     */
    class RedownloadListener(private val myTask: DeleteLandscapeTask, private val myInfo: AtomicReference<LandscapeInfo?>): EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (myTask.isSuccess) {
                myInfo.get()!!.isRedownloadPending = false
                myInfo.get()!!.apply()
                LandscapeInfoCollection.apply()
            }
        }
    }

    companion object
}
