/*
 * Loads the landscape showcase into the repository's model, reading the local database first and
 * going to the server only when needed. doInit calls read, which waits for the cached model if
 * necessary, and then afterRead picks one of three paths: a full download when nothing is loaded,
 * a version-only check when the last check timed out or forceVersionCheck is set, or nothing at
 * all. A version check whose timestamp differs from the local one chains into a full download,
 * which updates the model and the premium flags of every listed landscape. Paths that change the
 * model set isSaveRequired, so doFinish writes the repository once, and a static flag forbids two
 * instances running at once.
 */
package yo.lib.mp.model.landscape

import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.nowMillis
import app.core2.writeLog
import i18n.Strings
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.file.FileSystem
import rs.lib.mp.file.TextDiskLoadTask
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.util2.MiscHelper
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : CompositeTask() {
    /**
     * Set by afterDownload and afterVersionDownload after the model changes, and read by doFinish
     * to decide whether the repository must be written.
     */
    private var isSaveRequired: Boolean = false
    /**
     * Together with Config.logEnabled, switches both download paths to the bundled asset file
     * instead of the network.
     */
    private var isUsingMockShowcase: Boolean = false
    /**
     * Must be set before the task starts, because afterRead reads it once to run a version check
     * even when the check has not timed out.
     */
    var forceVersionCheck: Boolean = false

    /**
     * Called only after a successful full download; stamping versionCheckTimestamp restarts the
     * timeout, so the next run skips the version check.
     */
    private fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        MiscHelper.flushCache()
        val showcaseModel = repository.showcaseModel
        showcaseModel.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        updateLandscapeServerInfos(wrapper.serverShowcase)
        showcaseModel.versionCheckTimestamp = nowMillis()
        isSaveRequired = true
    }

    /**
     * When neither branch applies, no child task is added and the composite finishes with the
     * cached model and no save.
     */
    private fun afterRead() {
        MiscHelper.flushCache()
        val showcaseModel = repository.showcaseModel
        if (!showcaseModel.isLoaded) {
            downloadShowcase()
        } else if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
        }
    }

    private fun afterVersionDownload(serverVersionTimestamp: String) {
        MiscHelper.flushCache()
        val showcaseModel = repository.showcaseModel
        writeLog(
            LOG_TAG,
            "afterVersionDownload: server=$serverVersionTimestamp, local=${showcaseModel.serverModel.versionTimestamp}"
        )
        // Plain string inequality, so any different server timestamp, older or newer, triggers a
        // full download, and afterDownload then stamps the check time.
        if (serverVersionTimestamp != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
            return
        }
        // Timestamps match: only the check time is recorded, which restarts the timeout and still
        // needs a save.
        showcaseModel.versionCheckTimestamp = nowMillis()
        isSaveRequired = true
    }

    /**
     * Update landscape server entries with server showcase infos.
     * Missing landscape infos are created and added to the collection.
     */
    private fun updateLandscapeServerInfos(serverShowcaseModel: ServerShowcaseModel) {
        for (group in serverShowcaseModel.groups) {
            var i = 0
            for (landscapeModel in group.landscapes) {
                // Server ids are turned into the URL-form ids used as keys in
                // LandscapeInfoCollection.
                val urlId = LandscapeServer.resolveFenneRenUrl(landscapeModel.id.toString())
                var info = LandscapeInfoCollection.get(urlId)
                if (info == null) {
                    info = LandscapeInfo(urlId)
                }
                var serverInfo = info.serverInfo
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }

                // without a landscape premium flag, every landscape but the first one of a premium group is premium
                serverInfo.isPremium = (landscapeModel.isPremium ?: (i > 0)) && group.isPremium
                info.serverInfo = serverInfo
                // The collection is queried again because the info may have just been created
                // above and is not stored yet.
                if (LandscapeInfoCollection.get(urlId) == null) {
                    // new landscape grabbed from server not yet added to info collection
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
                // The counter is per group, so the first landscape of each group gets index 0.
                i++
            }
        }
    }

    private fun createShowcaseDownloadTask(): Task2 {
        // The handler is posted to the worker thread, so the model update does not run on the
        // thread that finishes the file load.
        if (isUsingMockShowcase && Config.logEnabled) {
            val loadTask = FileSystem.createFile("assets://showcase/showcase.json")
            loadTask.onFinishSignal.once { getWorkerThread().post { handleMockShowcaseLoaded(loadTask) } }
            return loadTask
        }
        val downloadTask = JsonDownloadTask(buildShowcaseUrl(), true)
        downloadTask.onFinishCallback = object: Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled download neither updates the model nor reports an error.
                if (downloadTask.isCancelled) return
                val json = downloadTask.jsonObject
                val isError = downloadTask.error != null || json == null
                writeLog(LOG_TAG, "showcaseDownload: success=${!isError}")
                if (isError) {
                    val suppressElement = downloadTask.json
                    if (suppressElement != null) {
                        // A crash report is recorded only when the response parsed as JSON that is
                        // not an object; network errors and unparsable text just end the task with
                        // an error.
                        if (suppressElement !is JsonObject) {
                            with(CrashReporter) {
                                setString("json", downloadTask.text)
                                recordException(IllegalStateException("Invalid json response"))
                            }
                        }
                    }

                    // errorFinish ends the whole composite, so no model update and no save happen
                    // on this path.
                    errorFinish(RsError("showcaseDownloadError", Strings.get("Error")))
                    return
                }
                // json cannot be null here, because a null json already counts as an error above.
                val serverModel = ServerShowcaseModel.fromJson(checkNotNull(json))
                val result = ShowcaseResponseWrapper(checkNotNull(downloadTask.text), serverModel)
                afterDownload(result)
            }
        }

        return downloadTask
    }

    private fun downloadShowcase() {
        MiscHelper.flushCache()
        // Added as a child of this composite, so the task does not finish until the download has
        // been handled.
        add(createShowcaseDownloadTask())
    }

    private fun downloadShowcaseTimestamp() {
        writeLog(LOG_TAG, "downloadVersion")
        MiscHelper.flushCache()
        val url = buildCheckVersionUrl()
        val loadTask: Task2
        if (isUsingMockShowcase && Config.logEnabled) {
            val fileTask = FileSystem.createFile("assets://showcase/showcase.json")
            loadTask = fileTask
            fileTask.onFinishSignal.once { getWorkerThread().post { handleMockShowcaseVersionLoaded(fileTask) } }
        } else {
            val downloadTask = JsonDownloadTask(url)
            downloadTask.onFinishSignal.once { handleDownloadFinish(downloadTask) }
            loadTask = downloadTask
        }
        add(loadTask, true)
    }

    /**
     * Same error handling as the full download, but the error id names the version check, and
     * success passes only the version timestamp on.
     */
    private fun handleDownloadFinish(downloadTask: JsonDownloadTask) {
        if (downloadTask.isCancelled) return
        val json = downloadTask.jsonObject
        val isError = downloadTask.error != null || json == null
        writeLog(LOG_TAG, "downloadVersion: success=${!isError}")
        if (isError) {
            val suppressElement = downloadTask.json
            if (suppressElement != null) {
                if (suppressElement !is JsonObject) {
                    with(CrashReporter) {
                        setString("json", downloadTask.text)
                        recordException(IllegalStateException("Invalid json response"))
                    }
                }
            }
            errorFinish(RsError("versionUpdateError", Strings.get("Error")))
            return
        }
        val serverModel = ServerShowcaseVersionModel.fromJson(checkNotNull(json))
        // A version response without versionTimestamp throws IllegalStateException here.
        val versionTime = checkNotNull(serverModel.versionTimestamp)
        afterVersionDownload(versionTime)
    }

    /**
     * Stands in for the network path when the mock flag is on, feeding the asset file's text
     * through the same afterDownload step.
     */
    private fun handleMockShowcaseLoaded(loadTask: TextDiskLoadTask) {
        val text = loadTask.result
        if (text == null) {
            return
        }
        val jsonElement = JsonHelper.parseElement(text)
        val serverModel = ServerShowcaseModel.fromJson(jsonElement)
        val result = ShowcaseResponseWrapper(checkNotNull(loadTask.result), serverModel)
        afterDownload(result)
    }

    private fun handleMockShowcaseVersionLoaded(loadTask: TextDiskLoadTask) {
        val text = loadTask.result
        if (text == null) {
            return
        }
        val jsonElement = JsonHelper.parseElement(text)
        val serverModel = ServerShowcaseVersionModel.fromJson(jsonElement)
        val versionTime = checkNotNull(serverModel.versionTimestamp)
        afterVersionDownload(versionTime)
    }

    /**
     * When the cache is not loaded yet, the ActionTask keeps the composite running until
     * onReadShowcaseFinished has fired and afterRead has had the chance to add any download task.
     */
    private fun read() {
        if (repository.showcaseModel.isLoaded) {
            writeLog(LOG_TAG, "read: model already loaded from cache")
            // synch stuff can be done straight ahead
            afterRead()
        } else {
            writeLog(LOG_TAG, "read: waiting for cache load")
            val finishSynch = ActionTask()
            repository.readShowcaseDatabase()
            repository.onReadShowcaseFinished.once {
                afterRead()
                // done() comes after afterRead, so any download child is already added before the
                // placeholder completes.
                finishSynch.done()
            }
            add(finishSynch, false, "successive")
        }
    }

    override fun doInit() {
        MiscHelper.flushCache()
        writeLog(LOG_TAG, "RequestShowcaseTask.doInit(): forced=$forceVersionCheck")
        // The flag is shared by all instances and cleared only in doFinish, so starting a second
        // task while one runs throws.
        if (ourAssertIsRunning) throw IllegalStateException("Already running")
        ourAssertIsRunning = true
        read()
    }

    override fun doFinish(e: TaskEvent) {
        ourAssertIsRunning = false
        // The repository is written once, at the end, and only if some path changed the model.
        if (isSaveRequired) {
            repository.writeAsync()
        }

        super.doFinish(e)
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"
        private var ourAssertIsRunning: Boolean = false
        @JvmField
        var ourShowcaseIntroductionVersionCode: Int = 0

        /**
         * The version-only URL is the showcase URL plus the version_only=true query.
         */
        fun buildCheckVersionUrl(): String {
            var url = buildShowcaseUrl()
            url += "?version_only=true"
            return url
        }

        fun buildShowcaseUrl(): String {
            val url = StringBuilder()
            // The yo.landscapeServerUrl setting points the showcase at another host.
            url.append(System.getProperty("yo.landscapeServerUrl") ?: "https://landscape.example")
            url.append("/api/showcase")
            return url.toString()
        }
    }
}
