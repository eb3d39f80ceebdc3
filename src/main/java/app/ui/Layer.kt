package app.ui

import java.io.File

/**
 * File helpers of the debug tools.
 */
object Layer {
    /** Deletes a directory with all it holds; true when it is gone afterwards. */
    fun deleteDirectory(dir: File): Boolean {
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }
}
