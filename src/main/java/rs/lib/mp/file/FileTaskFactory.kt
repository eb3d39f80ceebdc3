package rs.lib.mp.file

object FileTaskFactory {
    /**
     * A task that loads the text at path ("cache://", "assets://" or a file path).
     */
    @JvmStatic
    fun createTextLoadTask(path: String): TextLoadTask = TextDiskLoadTask(path)
}
