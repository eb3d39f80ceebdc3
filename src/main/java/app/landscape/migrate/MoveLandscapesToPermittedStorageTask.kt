/*
 * Moves user and imported landscape files from plain app directories into the storage directories
 * from LandscapeStorage, then updates stored landscape ids to point at the new files. doRun copies
 * each file and deletes its source, recording it in landscapes under its old file URI. doFinish
 * hands that map to LandscapeIdReplacer, so every id equal to an old URI becomes the new document
 * URI. The moved flag is set only when both target directories exist, and shouldMoveLandscapes
 * reads that flag.
 */
package app.landscape.migrate

import android.content.Context
import app.core2.AppContext
import app.core2.Config
import app.core2.getTaskScheduler
import app.core2.logException
import app.core2.writeLog
import app.landscape5.FileLandscapeRepository
import app.state2.AppServices
import app.util4.FileTreeSearch
import rs.lib.mp.file.StreamTextReader
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import landscape2.LandscapeStorage
import androidx.documentfile.provider.DocumentFile
import yo.lib.mp.model.options.GeneralSettings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.LinkedHashMap

class MoveLandscapesToPermittedStorageTask : CoroutineTask(getTaskScheduler()){
    private val landscapes = LinkedHashMap<String, MovedFile>()
    private val replacer = LandscapeIdReplacer()

    override fun doFinish(e: TaskEvent) {
        // If nothing was copied, landscape ids are not touched at all.
        if (landscapes.isEmpty()) return
        replacer.replaceLandscapeIds(condition = {
            landscapes.containsKey(it)
        }, replace = {
            val movedFile = landscapes[it]
            checkNotNull(movedFile)
            val id = movedFile.targetFile.uri.toString()
            id
        })
    }

    override fun doRun() {
        writeLog("MoveLandscapesToPermittedStorageTask", "doRun")
        // The map is cleared so that a rerun records only the files it moves itself.
        landscapes.clear()
        val landscapeStorage = AppServices.landscapeStorage
        // If either directory is null the task returns before setting the flag. When only the
        // imported directory is missing, the user files have already moved.
        val myDirectory = landscapeStorage.getDir(LandscapeStorage.DirType.MY) ?: return
        copyLandscapeFiles(File(FileLandscapeRepository.resolveDirForType(1)), myDirectory)
        val importedDirectory = landscapeStorage.getDir(LandscapeStorage.DirType.IMPORTED) ?: return
        copyLandscapeFiles(File(FileLandscapeRepository.resolveDirForType(4)), importedDirectory)
        GeneralSettings.isLandscapeMovedToStorage = true
    }

    private fun copyLandscapeFiles(dir: File, directory: DocumentFile) {
        // listFiles returns null for a missing or unreadable directory, and then there is nothing
        // to copy.
        val children = dir.listFiles() ?: return
        for(file in children) {
            if (file.isDirectory) {
                continue
            }
            if (!file.name.endsWith("yla")) continue
            writeLog("MoveLandscapesToPermittedStorageTask", "doRun: copying ${file.absolutePath}")
            // If a file with the same name already exists, the copy is named after the current
            // millisecond count plus ".yla" so the existing file is not overwritten.
            val sameFileName = directory.findFile(file.name) != null
            val landscapeFile = if (sameFileName) {
                val id = System.currentTimeMillis().toString()
                directory.createFile("application/yowindow", id + ".yla")
            } else {
                directory.createFile("application/yowindow", file.name)
            }
            // createFile may return null. The IllegalStateException thrown here is not an
            // IOException, so the catch below does not handle it.
            checkNotNull(landscapeFile)
            try {
                val os = context.contentResolver.openOutputStream(landscapeFile.uri)
                checkNotNull(os)
                // use closes both streams, even when the copy throws.
                FileInputStream(file).use { input -> os.use { StreamTextReader.copyStream(input, it) } }
                val movedFile = MovedFile(file, landscapeFile)
                // The file is recorded only after its copy has finished.
                landscapes[movedFile.fileUri] = movedFile
            }
            catch (t: IOException) {
                // In debug mode a failed copy stops the task. Otherwise the failure is logged and
                // the source file is kept and not recorded.
                if (Config.debugMode) {
                    throw Error(t)
                }
                logException(t)
                continue
            }
            // The source is deleted only after a successful copy.
            file.delete()
        }
    }

    companion object {
        @JvmStatic
        fun shouldMoveLandscapes(isStartup: Boolean): Boolean {
            val landscapeStorage = AppServices.landscapeStorage
            return landscapeStorage.isAvailable() && !GeneralSettings.isLandscapeMovedToStorage && isStartup
        }
    }

    private val context: Context
        get() = AppContext.context

    /**
     * Returns the live map, so later runs change what callers see.
     */
    fun getMovedFiles(): Map<String, MovedFile> = landscapes

    class MovedFile(private val sourceFile: File, var targetFile: DocumentFile) {

        val fileUri: String
            get() = "file://" + sourceFile.absolutePath

    }

}
