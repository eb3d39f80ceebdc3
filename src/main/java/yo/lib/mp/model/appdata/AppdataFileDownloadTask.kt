package yo.lib.mp.model.appdata

import app.core2.workerThread
import app.download.DownloadTaskFactory
import app.download.FileDownloadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.task.Task2
import java.io.File

/**
 * A file of the app's data server (serverPath relative to it), kept in the cache's appdata folder
 * under the same path: the cached copy while it is younger than maxAgeMs, else a fresh download.
 * Its use is recorded, so that the purge of old appdata files keeps it that long. resultFile is the
 * file once the task has succeeded.
 */
class AppdataFileDownloadTask(val serverPath: String, private val maxAgeMs: Long) :
    FileDownloadTask(BASE_URL + serverPath, StorageLocations.cacheDirPath + "/appdata/" + parentOf(serverPath)) {
    private var download: FileDownloadTask? = null

    init {
        threadController = workerThread
        name = "AppdataFileDownloadTask, $serverPath"
    }

    override fun doStart() {
        val cached = File(destinationPath, checkNotNull(PathUtils.getFileNameFromPath(serverPath)))
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < maxAgeMs) {
            succeed(FileLocation(cached.path))
            return
        }
        val task = DownloadTaskFactory.createFileDownloadTask(url, destinationPath)
        task.manual = manual
        task.onFinishCallback = Task2.OnFinishCallback {
            download = null
            if (isCancelled) return@OnFinishCallback
            val error = task.error
            val file = task.resultFile
            when {
                error != null -> errorFinish(error)
                file != null -> succeed(file)
                else -> cancel()
            }
        }
        download = task
        task.start()
    }

    private fun succeed(file: FileLocation) {
        AppdataRepository().markFileUsage(file.path, maxAgeMs)
        resultFile = file
        done()
    }

    override fun doCancel() {
        download?.let { if (it.isRunning) it.cancel() }
        download = null
    }

    override fun doRetry(restart: Boolean) = doStart()

    companion object {
        /** The app's data server, as the landscapes name it; the yo.appdataServerUrl setting points it at another host. */
        val BASE_URL: String
            get() = (System.getProperty("yo.appdataServerUrl") ?: "http://appdata.landscapes.example") + "/"

        private fun parentOf(path: String): String = path.substringBeforeLast('/', "")
    }
}
