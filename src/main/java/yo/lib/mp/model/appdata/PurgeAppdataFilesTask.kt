/*
 * Purges files under the app's appdata directory whose database records have expired, or that have
 * no record, by moving them to an appdata directory on external storage. doStart loads the stored
 * records through LoadAppdataFileEntities, whose callback hands them to onFileEntitiesReady. That
 * method walks the directory tree, matches each file to a record by path prefix and gathers
 * relative paths to move. A MoveFilesTask then moves them, and onMoveFiles ends the task. done()
 * is called when nothing needs purging, when the copy fails, or after the move.
 */
package yo.lib.mp.model.appdata

import app.core2.CrashReporter
import app.core2.logInfo
import app.time.DateTimeUtil
import files.MoveFilesTask
import java.io.File
import model.AppdataFile
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.options.GeneralOptions

class PurgeAppdataFilesTask : Task2() {
    /**
     * Records judged expired during the last pass over files; cleanExpiredEntities prunes it after
     * a successful move.
     */
    private var expiredEntities: ArrayList<AppdataFile>? = null
    /**
     * When true, every matched record counts as expired regardless of its date.
     */
    var debugPurgeAll = false
    override fun doStart() {
        loadAppdataFileEntities()
    }

    private val onMoveFiles = object : OnFinishCallback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as MoveFilesTask
            // A failed copy is reported and ends the task without touching expiredEntities.
            if (!task.okCopyFiles) {
                CrashReporter.setString("copiedFiles", task.paths.contentToString())
                CrashReporter.recordException(Exception("Failed to copy files"))
                done()
                return
            }
            logInfo("""
    PurgeAppdataFilesTask. Files moved, okCopyFiles=${task.okCopyFiles}, ok=${task.isSuccess}
    srcDir=${task.srcDir}
    dstDir=${task.dstDir}
    paths=${task.paths.joinToString("\n")}
    """.trimIndent())
            cleanExpiredEntities()
            done()
        }
    }


    private fun cleanExpiredEntities() {
        val now = DateTimeUtil.now()
        // Nothing to prune if no pass over files has set the list.
        val list = expiredEntities ?: return
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val entity = iterator.next()
            // Drops records whose expiration time has already passed at this moment.
            if (now > DateTimeUtil.parseDateLocal(entity.expirationGmt)) iterator.remove()
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : OnFinishCallback {
            override fun onFinish(e: TaskEvent) {
                this@PurgeAppdataFilesTask.onFileEntitiesReady(task.getEntities())
            }
        }
        task.start()
    }

    /**
     * Files without a matching record are purged as well.
     */
    fun onFileEntitiesReady(list: List<AppdataFile>) {
        val context = app.core2.AppContext.instance.context
        val curMs = DateTimeUtil.now()
        val parent = File(context.filesDir, "appdata")
        val files = ArrayList<File>()
        deepCollectFiles(parent, files)
        val toPurge = ArrayList<String>()
        logInfo("Purging AppData files...")

        val parentPath = parent.path
        for (f in files) {
            val path = f.path
            if (!path.startsWith(parentPath)) {
                CrashReporter.setString("path", path)
                CrashReporter.setString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // Strips the parent path and its separator, e.g. parent 'files/appdata' and file
            // 'files/appdata/a/b.jpg' give 'a/b.jpg'.
            val relative = f.path.substring(parent.path.length + 1)
            val updatedEntities = ArrayList<AppdataFile>()
            var found = false
            for (entity in list) {
                val url = entity.path
                // A record matches when either path is a prefix of the other; the break below
                // means only the first matching record is checked.
                if (!relative.startsWith(url) && !url.startsWith(relative)) continue
                found = true
                val expirationMs = DateTimeUtil.parseDateLocal(entity.expirationGmt)
                var expired = (curMs > expirationMs).or(debugPurgeAll)
                // Only a record that is a prefix of the file, meaning the file is the record or
                // lies inside it, can queue a purge; a record deeper than the file just marks it
                // found.
                if (relative.startsWith(url)) {
                    val item = relative
                    if (expired) {
                        updatedEntities.add(entity)
                        logInfo("$item expired")
                        // For a directory record 'tex/x' and file 'tex/x/1.png', the whole
                        // directory 'tex/x' is queued once; an exact match queues the file itself.
                        if (item.startsWith("$url/")) {
                            if (!toPurge.contains(url)) toPurge.add(url)
                        } else {
                            toPurge.add(item)
                        }
                    } else {
                        // 8.64E7 is milliseconds per day, so the remaining time is logged in days.
                        logInfo("$item expires in ${(expirationMs - curMs) / 8.64E7f} days")
                    }
                }
                break
            }
            expiredEntities = updatedEntities

            // A file with no matching record is reported and queued for purging unless its path is
            // already queued.
            if (!found && !toPurge.contains(relative)) {
                CrashReporter.setString("relativePath", relative)
                CrashReporter.setInt("installVersionCode", GeneralOptions.installVersionCode)
                CrashReporter.recordException(Exception("file entity not found"))
                logInfo("$relative file missing in records")
                toPurge.add(relative)
            }
        }
        if (toPurge.size == 0) {
            logInfo("No files to purge. Done.")
            done()
            return
        }

        val srcDir = File(context.filesDir, "appdata")
        val dstDir = File(StorageLocations.externalStoragePath, "appdata")
        val task = MoveFilesTask(srcDir, dstDir, toPurge.toTypedArray())
        // onMoveFiles continues and ends this task when the move finishes.
        task.onFinishCallback = onMoveFiles
        task.start()
    }


    private fun deepCollectFiles(parent: File, out: ArrayList<File>) {
        // The filter only visits entries: it recurses into directories, collects plain files and
        // always returns false, so the returned array is ignored.
        parent.listFiles { dir, childName ->
            if (childName === null) return@listFiles false
            val child = File(dir, childName)
            if (child.isDirectory) {
                deepCollectFiles(child, out)
            } else {
                out.add(child)
            }
            false
        }
    }


}
