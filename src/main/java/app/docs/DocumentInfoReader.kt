/*
 * Classifies the document behind a URI string as a special document or an image, and returns a
 * filled DocumentInfo or null. Document URIs go through DocumentFile and are judged by name suffix
 * alone. Other URIs are queried through the content resolver and judged by both the display-name
 * suffix and the MIME type. A SecurityException or IllegalStateException gives null, while an
 * IllegalArgumentException gives null only on API 29 and above and is rethrown on older versions.
 */
package app.docs

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.core2.AppContext
import app.util4.CursorUtils
import androidx.documentfile.provider.DocumentFile
import log.Logger
import rs.lib.mp.file.StreamTextReader
import java.util.Locale

object DocumentInfoReader {

    @JvmStatic
    fun getInfoSafe(uriString: String): DocumentInfo? {
        val uri = Uri.parse(uriString)
        try {
            // The branch decides the rules: the DocumentFile path ignores the MIME type, while the
            // resolver path also accepts MIME matches.
            if (DocumentFile.isDocumentUri(context, uri)) {
                return queryDocumentFileInfo(context, uri)
            }
            // Not a document URI: read the columns through the content resolver
            return queryDocumentInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            Logger.info("DocumentsApiUtils", "getInfoSafe: error opening $uri")
            Logger.info("DocumentsApiUtils", "getInfoSafe: error $e")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            if (Build.VERSION.SDK_INT < 29) {
                throw e
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return null
    }

    private fun queryDocumentInfo(context: Context, uri: Uri): DocumentInfo? {
        context.contentResolver.query(uri, null, null, null, null).let { cursor ->
            val info = DocumentInfo()
            var found = false
            var displayName: String? = ""
            var mimeType: String? = null

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    displayName = CursorUtils.getStringOrNull(cursor, OpenableColumns.DISPLAY_NAME)
                    mimeType = CursorUtils.getStringOrNull(cursor, DocumentsContract.Document.COLUMN_MIME_TYPE)
                    var name = displayName
                    // The suffix test ignores case, because the name is lowercased with the
                    // default locale first, so "Photo.JPG" becomes "photo.jpg" and sets the image
                    // flag.
                    if (!name.isNullOrEmpty()) {
                        name = name.lowercase(Locale.getDefault())
                        if (name.endsWith(".yla")) {
                            found = true
                            info.setSpecial(true)
                        } else if (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png")) {
                            found = true
                            info.setImage(true)
                        }
                    }
                    // This MIME test runs even when the name already matched, so "a.png" with MIME
                    // "application/yowindow" ends with both image and special set.
                    if ("application/yowindow" == mimeType) {
                        found = true
                        info.setSpecial(true)
                    }
                    if (StreamTextReader.isImageMime(mimeType)) {
                        found = true
                        info.setImage(true)
                    }

                }
                cursor.close()
            }
            // Null results when the cursor is null, when it has no first row, or when neither the
            // name nor the MIME type matched.
            if (!found) return null
            // A null display name is stored as an empty string.
            info.setName(displayName ?: "")
            info.setMimeType(mimeType)
            return info
        }
    }

    private fun queryDocumentFileInfo(context: Context, uri: Uri): DocumentInfo? {
        // A URI that DocumentFile cannot wrap gives null.
        val documentFile = DocumentFile.fromSingleUri(context, uri) ?: return null
        // Directories and other non-file entries are rejected.
        if(!documentFile.isFile()) return null

        val info = DocumentInfo()
        val name = documentFile.getName() ?: return null
        info.setName(name)
        info.setMimeType(documentFile.getType())


        // Only the suffix counts here. "data.bin" with an image MIME type still returns null, even
        // though the stored type is never checked.
        val lowercase = info.getName().lowercase(Locale.getDefault())
        var found = false
        if (lowercase.endsWith(".yla")) {
            found = true
            info.setSpecial(true)
        } else if (lowercase.endsWith(".jpeg") || lowercase.endsWith(".jpg") || lowercase.endsWith(".png")) {
            found = true
            info.setImage(true)
        }
        if (!found) return null
        return info
    }

    /**
     * Read from the AppContext singleton on each access, not cached.
     */
    private val context: Context
        get() = AppContext.instance.context

}
