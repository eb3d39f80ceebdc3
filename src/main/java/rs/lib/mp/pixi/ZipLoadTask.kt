package rs.lib.mp.pixi

import app.core2.workerThread
import app.download.DownloadTaskFactory
import app.download.FileDownloadTask
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.ZipUtils
import rs.lib.mp.task.Task2

/**
 * A zip of files named baseName.* (a sprite tree's .bin and .png), downloaded from url and
 * unpacked into the folder baseName_version of dir, where the files of that version stay cached: a folder that
 * holds them (in dir, else in options.extraLoadDir) is taken as it is. fileName is the path of the
 * unpacked files within dir, without extension.
 */
class ZipLoadTask(private val baseName: String, private val version: Int, private val url: String, private val dir: FileLocation) : Task2() {
    class Options {
        var extraLoadDir: FileLocation? = null
        var manual = false
    }

    val options = Options()

    private val versionDir: String
        get() = baseName + "_" + version

    val fileName: String
        get() = "$versionDir/$baseName"

    private var download: FileDownloadTask? = null

    init {
        threadController = workerThread
        setName("ZipLoadTask, $url")
    }

    private fun isUnpacked(base: FileLocation?): Boolean {
        val folder = FileLocation(base?.path ?: return false, versionDir)
        return !folder.listChildren().isNullOrEmpty()
    }

    override fun doStart() {
        if (isUnpacked(dir) || isUnpacked(options.extraLoadDir)) {
            done()
            return
        }
        dir.mkdirs()
        val task = DownloadTaskFactory.createFileDownloadTask(url, dir.path)
        task.manual = options.manual
        task.onFinishCallback = Task2.OnFinishCallback {
            download = null
            if (isCancelled) return@OnFinishCallback
            val error = task.error
            val zip = task.resultFile
            when {
                error != null -> errorFinish(error)
                zip != null -> unpack(zip)
                else -> cancel()
            }
        }
        download = task
        task.start()
    }

    private fun unpack(zip: FileLocation) {
        val target = FileLocation(dir.path, versionDir)
        target.mkdirs()
        val error = ZipUtils.unzip(zip, target) { it }
        zip.delete()
        if (error != null) {
            target.listChildren()?.forEach { it.delete() }
            target.delete()
            errorFinish(error)
            return
        }
        done()
    }

    override fun doCancel() {
        download?.let { if (it.isRunning) it.cancel() }
        download = null
    }
}
