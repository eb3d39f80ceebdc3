/*
 * Scans a zip read from a content URI for the entry whose name matches exactly, returning null
 * when none does.
 */
package photo.stream

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Zip record stream reader
 */
class ZipUriStreamProvider(private val context: Context, private val uri: Uri, private val fileName: String) :
    StreamProvider() {
    override fun openStream(): InputStream? {
        val stream = context.contentResolver.openInputStream(uri)
        val zis = ZipInputStream(stream)
        while (true) {
            val entry = zis.nextEntry ?: break
            if (entry.name == fileName) {
                // The zip stream is now positioned at this entry's data, so it is returned as is
                // and must be closed by the caller.
                return zis
            }
        }
        // nothing found
        zis.close()
        return null
    }


}
