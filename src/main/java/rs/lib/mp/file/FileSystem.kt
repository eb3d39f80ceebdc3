package rs.lib.mp.file

/**
 * Tasks over the app's files.
 */
object FileSystem {
    /**
     * A task that reads the text of a file, a cache:// or an assets:// path.
     */
    fun createFile(path: String): TextDiskLoadTask = TextDiskLoadTask(path)
}
