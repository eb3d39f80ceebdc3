/*
 * Wraps a path string and creates its java.io.File only on first use, forwarding file queries to
 * it. Child listings come back as new FileLocation objects built from each child's absolute path.
 */
package rs.lib.mp.file

import java.io.File

class FileLocation(val path: String) {

    constructor(parent: String, name: String) : this(parent + separator + name)

    /**
     * Returns the path as given, without resolving it against the working directory.
     */
    val absolutePath: String
        get() = path

    private val lazyFile = lazy { File(path) }

    val nativeFile: File
        get() = lazyFile.value

    val name: String
        get() = nativeFile.name

    fun delete() = nativeFile.delete()

    fun exists() = nativeFile.exists()

    fun isDirectory() = nativeFile.isDirectory

    fun lastModified() = nativeFile.lastModified()

    fun mkdirs() = nativeFile.mkdirs()

    fun renameTo(dest: FileLocation) = nativeFile.renameTo(dest.nativeFile)

    fun listChildren(): Array<FileLocation>? {
        return listChildren(AcceptAllFileMatcher())
    }

    fun listChildren(fileMatcher: FileMatcher): Array<FileLocation>? {
        val files = nativeFile.listFiles { file ->
            matchesFilter(fileMatcher, file)
        }
        // listFiles gives null when the path is not a directory or cannot be read, and that null
        // is passed on to the caller.
        if (files == null) {
            return null
        }
        val areas = ArrayList<FileLocation>()
        for (file in files) {
            if (file != null) {
                areas.add(FileLocation(file.absolutePath))
            }
        }
        return areas.toTypedArray()
    }

    override fun toString(): String {
        return path
    }

    companion object {
        val separator: String
            get() = File.separator

        private fun matchesFilter(fileMatcher: FileMatcher, file: File): Boolean {
            val areaPath = FileLocation(file.absolutePath)
            return fileMatcher.accept(areaPath)
        }
    }

}
