/*
 * Opens a fresh input stream over the given file each time it is asked.
 */
package photo.stream

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * file bytes loader
 */
class FileStreamProvider(private val file: File) : StreamProvider() {
    override fun openStream(): InputStream {
        return FileInputStream(file)
    }

}
