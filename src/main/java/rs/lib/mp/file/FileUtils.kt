package rs.lib.mp.file

object FileUtils {
    /** Deletes a file or a folder with all it holds; true when nothing is left. */
    @JvmStatic
    fun delete(location: FileLocation): Boolean {
        val file = location.nativeFile
        return !file.exists() || file.deleteRecursively()
    }
}
