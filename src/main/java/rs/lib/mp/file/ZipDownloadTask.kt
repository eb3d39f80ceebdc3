/*
 * Fetches a versioned zip from a server, unzips it into a folder named fileName_version, and
 * deletes folders of other versions. The constructor builds a CachedFileLoadTask whose factory
 * creates the inner DownloadTask. loadFromCache chooses targetDir and reports whether a usable
 * folder already exists. On a miss, the zip is fetched and onResultReady unzips it into targetDir.
 * Before the download, the constructor adds the queue's last task as a child tagged "successive",
 * and doStart puts this task into TaskQueue. Subclasses override onDownloadSuccess, which runs
 * when the load task finishes successfully.
 */
package rs.lib.mp.file

import app.core2.CrashReporter
import app.core2.logError
import app.core2.logInfo
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask

open class ZipDownloadTask(private val fileName: String, private val version: Int, serverDirUrl: String, localDirPath: String) :
    CompositeTask() {
    private val downloadTask: CachedFileLoadTask

    fun getTargetDir(): FileLocation {
        // targetDir is lateinit and is set only in loadFromCache, so reading it before the cache
        // check has run throws.
        return (downloadTask.masterTask as DownloadTask).targetDir
    }

    private fun createDownloadTask(): FileLoadTask {
        return DownloadTask()
    }

    protected open fun onDownloadSuccess() {}

    private inner class DownloadTask : FileLoadTask() {
        lateinit var targetDir: FileLocation
        /**
         * Deletes each entry in the load dir whose name starts with fileName, followed by one
         * character and a number that differs from version. For example, with fileName "trees" and
         * version 3, "trees_2" is deleted and "trees_3" is kept.
         */
        private fun purgeOldVersions() {
            val files = dir.listChildren() ?: return
            for (i in files.indices) {
                val file = files[i]
                val name = file.name
                logInfo("file: " + file.name)
                if (name.indexOf(fileName) != 0) continue
                // This skips the one separator character after fileName, so "trees_12" yields
                // "12".
                val versionIndexString = name.substring(fileName.length + 1)
                var versionIndex = 0
                try {
                    versionIndex = versionIndexString.toInt()
                } catch (e: NumberFormatException) {
                    CrashReporter.recordException(
                        IllegalStateException(
                            "Unexpected versionIndex, "
                                + "name=" + name + ", versionIndexString=" + versionIndexString
                        )
                    )
                    // An entry with a non-numeric suffix, such as "trees_new", is reported and
                    // left in place.
                    continue
                }
                if (version != versionIndex) {
                    logInfo(
                        "old version file detected, name=" + name + ", "
                            + "purging..."
                    )
                    file.delete()
                }
            }
        }

        /**
         * Removes the zip and any fileName_version entry in the load dir, then finishes the task
         * with a localized error.
         */
        private fun handleError(reason: String, details: String) {
            logError(
                "SpriteTreeServerLoadTask.unzipFiles(), " + reason
                        + ", zipUrl=" + resultFile + ", " + details
            )
            val zipUrl = checkNotNull(resultFile)
            zipUrl.delete()
            val errorFile = FileLocation(dir.path, fileName + "_" + version)
            if (errorFile.exists()) errorFile.delete()
            errorFinish(RsError("error", Strings.getString("Landscape load error")))
        }

        private fun unzipDownloadedFile(zip: FileLocation) {
            var extractedFileNames = 0
            var extractFailed = false
            // If an entry's target already exists, the callback fails the task and returns null,
            // which makes unzip stop without returning an error. Otherwise it counts the entry and
            // keeps its name unchanged.
            val error = ZipUtils.unzip(zip, targetDir, fileExtractedCallback = { inFileName: String ->
                val outFile = FileLocation(targetDir.path, inFileName)
                if (outFile.exists()) {
                    handleError("file already exists", "outFileName=$inFileName")
                    extractFailed = true
                    return@unzip null
                }
                extractedFileNames++
                inFileName
            })
            if (error != null) {
                handleError(checkNotNull(error.message), checkNotNull(error.internalMessage))
                return
            }
            // In that case handleError has already finished the task, so nothing more is done.
            if (extractFailed) return
            // The folder must hold exactly as many children as entries were extracted; for
            // example, 12 entries must leave 12 children. Otherwise check throws
            // IllegalStateException.
            check(checkNotNull(targetDir.listChildren()).size == extractedFileNames)
            // The zip is deleted only after extraction succeeds, and only then are other versions
            // purged.
            zip.delete()
            cleanUp()
        }

        private fun cleanUp() {
            purgeOldVersions()
        }

        // The cache dir is checked first, then the extra dir if there is one
        override fun loadFromCache(): Boolean {
            val dirName = fileName + "_" + version
            var dir = FileLocation(this.dir.path, dirName)
            targetDir = dir
            if (dir.exists()) {
                val files = checkNotNull(dir.listChildren())
                // A non-empty folder in the cache dir is a hit. An empty one is reported and then
                // treated as a miss.
                if (files.isNotEmpty()) return true
                CrashReporter.setString("fileName", dirName)
                CrashReporter.recordException(IllegalStateException("empty dir"))
            }
            val extraDir = fallbackDir
            if (extraDir != null) {
                // When there is an extra dir, only it is checked next; otherwise there is no cache
                // hit.
                dir = FileLocation(extraDir.path, dirName)
            } else {
                return false
            }
            val dirExists = dir.exists()
            // In the extra dir, existence alone counts as a hit, and only then does targetDir move
            // there. On a miss, targetDir stays in the cache dir, where the download will be
            // unzipped.
            if (dirExists) {
                targetDir = dir
            }
            return dirExists
        }

        override fun onResultReady() {
            val zipUrl = checkNotNull(resultFile)
            logInfo("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: $zipUrl")
            // The folder is created first because unzip opens its output files directly inside
            // targetDir.
            if (!targetDir.exists()) targetDir.mkdirs()
            unzipDownloadedFile(zipUrl)
        }
    }

    override fun doStart() {
        // The task adds itself to TaskQueue before the base class starts its children.
        TaskQueue.addToQueue(this)
        super.doStart()
    }

    init {
        val storage = StorageLocations
        // The URL has the form serverDirUrl/fileName_version.zip, for example ".../trees_3.zip".
        // The local dir is localDirPath under the app cache dir.
        val loadTask = CachedFileLoadTask(
            serverDirUrl + "/" + fileName + "_" + version + ".zip",
            FileLocation(storage.cacheDirPath, localDirPath),
            ::createDownloadTask
        )
        val extraLocation = storage.externalCacheDirPath
        if (extraLocation != null) {
            // This is set only when external cache storage is available.
            loadTask.extraLoadDir = FileLocation(extraLocation, localDirPath)
        }
        loadTask.setOnFinishCallbackFun {
            if (loadTask.isSuccess) {
                onDownloadSuccess()
            }
        }
        downloadTask = loadTask
        name = "ZipDownloadTask()"
        val lastTask = TaskQueue.getLastTask()
        // The previously queued task is added before the download, tagged "successive" and passed
        // false.
        if (lastTask != null) add(lastTask, false, "successive")
        add(downloadTask)
    }
}
