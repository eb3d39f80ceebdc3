package rs.lib.mp.file

object FileTasks {
    /**
     * A task that writes the text to the file at path.
     */
    @JvmStatic
    fun write(path: String, text: String?): TextSaveTask = TextDiskSaveTask(path, text ?: "")
}
