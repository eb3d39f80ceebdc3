package files

import java.io.File
import rs.lib.mp.task.Task2

/**
 * Moves the files and folders at paths (relative to srcDir) to the same places under dstDir.
 * okCopyFiles is false when any of them could not be copied; a copied source is deleted.
 */
class MoveFilesTask(
    @JvmField val srcDir: File,
    @JvmField val dstDir: File,
    @JvmField val paths: Array<String>
) : Task2() {
    var okCopyFiles = false
        private set

    override fun doStart() {
        var ok = true
        for (path in paths) {
            val src = File(srcDir, path)
            if (!src.exists()) continue
            val dst = File(dstDir, path)
            dst.parentFile?.mkdirs()
            val copied = try {
                src.copyRecursively(dst, overwrite = true)
            } catch (e: Exception) {
                false
            }
            if (!copied) {
                ok = false
                continue
            }
            src.deleteRecursively()
        }
        okCopyFiles = ok
        done()
    }
}
