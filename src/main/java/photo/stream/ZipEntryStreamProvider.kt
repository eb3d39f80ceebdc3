/*
 * Opens a stream for one entry of an already open zip file on each call.
 */
package photo.stream

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class ZipEntryStreamProvider(private val zipEnry: ZipEntry, private val zipFile: ZipFile) : StreamProvider() {
    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEnry)
    }
}
