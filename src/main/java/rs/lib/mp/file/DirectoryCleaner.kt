/*
 * Deletes a directory tree depth first: each subdirectory is emptied and removed before its
 * parent, and the result reports only whether the top directory itself was deleted.
 */
package rs.lib.mp.file

object DirectoryCleaner {
    @JvmStatic
    fun deleteRecursively(directory: FileLocation): Boolean {
        if (directory.exists()) {
            val files = directory.listChildren()
            if (files != null) {
                for (j in files.indices) {
                    if (files[j].isDirectory()) {
                        deleteRecursively(files[j])
                    } else {
                        files[j].delete()
                    }
                }
            }
        }
        return directory.delete()
    }
}
