/*
 * Splits slash- or backslash-separated paths and URLs into file name, extension, last segment and
 * parent path, and every function returns null for a null path. getFileNameFromPath strips the
 * query string and the directory part. Both extension helpers work on its result, so a dot in a
 * directory name or in a query is never read as an extension.
 */
package rs.lib.mp.file

import kotlin.math.max

object PathUtils {
    @JvmStatic
    fun getFileExtension(path: String?): String? {
        if (path == null) return null
        val fileName = getFileNameFromPath(path) ?: return null
        var extension: String? = null
        val i = fileName.lastIndexOf(".")
        // This takes the text after the last dot, so "a/b.tar.gz" gives "gz". A name with no dot
        // gives null, and "x." gives an empty string.
        if (i != -1) extension = fileName.substring(i + 1)
        return extension
    }

    @JvmStatic
    fun getLastPathSegment(path: String?): String? {
        if (path == null) return null
        var result = path
        // Only forward slashes count here and the query string is kept, so "a/b?x=1/2" gives "2".
        val i = result.lastIndexOf("/")
        if (i != -1) result = result.substring(i + 1)
        return result
    }

    /**
     * Returns file name from file path, removes query string if any
     */
    fun getFileNameFromPath(path: String?): String? {
        if (path == null) return null
        var fileName = path
        var i = fileName.indexOf("?")
        if (i != -1) fileName = fileName.substring(0, i)
        // The later of the two separator kinds wins, so "c:\d/e.txt?v=1" becomes "e.txt".
        i = max(fileName.lastIndexOf("/"), fileName.lastIndexOf("\\"))
        if (i != -1) fileName = fileName.substring(i + 1)
        return fileName
    }

    fun getFileNameWithoutExtension(path: String?): String? {
        if (path == null) return null
        var result: String = getFileNameFromPath(path) ?: return null
        val i = result.lastIndexOf(".")
        if (i != -1) result = result.substring(0, i)
        return result
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        var s = path
        var i = s.indexOf("?")
        if (i != -1) s = s.substring(0, i)
        i = max(s.lastIndexOf("/"), s.lastIndexOf("\\"))
        // A trailing separator is skipped so the parent of "a/b/" is "a"
        if (i != -1 && i == s.length - 1) {
            s = s.substring(0, i)
            i = max(s.lastIndexOf("/"), s.lastIndexOf("\\"))
        }
        // With no separator left there is no parent, so both "file.txt" and "a/" give null.
        return if (i != -1) s.substring(0, i) else null
    }
}
