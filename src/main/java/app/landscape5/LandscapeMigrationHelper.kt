package app.landscape5

import android.os.Environment
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Moves the author's landscape files from the old shared-storage folder into the current author
 * folder, remembering each old id with its new one.
 */
class LandscapeMigrationHelper {
    private val sourceDir = File(File(Environment.getExternalStorageDirectory(), Disk.storagePath), "landscape")
    private val targetDir = File(FileLandscapeRepository.resolveDirForType(1))
    private val migratedFiles = HashMap<String, String>()

    private fun sourceFiles(): List<File> {
        if (sourceDir.absoluteFile == targetDir.absoluteFile) return emptyList()
        return sourceDir.listFiles()?.filter { it.isFile && it.name.endsWith(LandscapeInfo.FILE_NAME_SUFFIX) } ?: emptyList()
    }

    fun hasSourceFiles(): Boolean = sourceFiles().isNotEmpty()

    /**
     * False when a file could not be moved; a file whose name is taken in the target is left
     * where it is.
     */
    fun migrate(): Boolean {
        targetDir.mkdirs()
        var ok = true
        for (file in sourceFiles()) {
            val target = File(targetDir, file.name)
            if (target.exists() || !file.renameTo(target)) {
                ok = false
                continue
            }
            migratedFiles[LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.absolutePath)] =
                LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(target.absolutePath)
        }
        return ok
    }

    /**
     * Old landscape id to new landscape id of every moved file.
     */
    fun getMigratedFiles(): Map<String, String> = migratedFiles
}
