/*
 * Opens an input stream for a content URI through the shared opener helper.
 */
package photo.stream

import android.content.Context
import android.net.Uri
import app.sharing.UriInputStreamOpener
import java.io.IOException
import java.io.InputStream

/**
 * uri bytes loader
 */
class UriStreamProvider(private val context: Context, private val uri: Uri) : StreamProvider() {
    override fun openStream(): InputStream {
        if (uri == null) throw IOException("No image has been loaded yet.")
        // A null from the helper becomes an IOException naming the URI, so this method never
        // returns null.
        return UriInputStreamOpener.helper.openInputStream(context, uri)
            ?: throw IOException("Problem opening input stream for $uri")
    }
}
