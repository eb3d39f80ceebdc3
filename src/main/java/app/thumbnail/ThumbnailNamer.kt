/*
 * Builds thumbnail file names for landscapes, each ending in ".thumb_new2". A landscape with no
 * local path whose id is a content URL is named from its document name plus a hex form of the
 * URI's hash, or from a hex form of the URI's last path segment when no document info is found.
 * Any other landscape must have a local path and is named after that file without its extension.
 */
package app.thumbnail

import android.net.Uri
import app.docs.DocumentInfoReader
import rs.lib.mp.file.FileLocation
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNamer {

    fun toHex(source: String): String {
        val sb = StringBuilder()
        val bytes: ByteArray = source.toByteArray(Charsets.UTF_8)
        for (b in bytes) {
            // Bytes are written without zero padding, so the byte 10 gives "a" rather than "0a".
            sb.append(String.format("%x", b))
        }
        return sb.toString()
    }

    fun thumbnailFileName(info: LandscapeInfo): String {
        val localPath = info.localPath
        if (localPath == null && LandscapeInfo.isContentUrl(info.id)) {
            val uri: Uri = Uri.parse(info.id)
            val result = StringBuilder()
            val documentInfo = DocumentInfoReader.getInfoSafe(uri.toString())
            if (documentInfo == null) {
                result.append(toHex(checkNotNull(uri.lastPathSegment)))
            } else {
                result.append(documentInfo.getName())
                result.append("_")
                result.append(toHex(uri.hashCode().toString()))
            }
            result.append(".thumb_new2")
            return result.toString()
        }

        // Throws IllegalStateException when the id is not a content URL and no local path is set.
        checkNotNull(localPath)
        val fileName = FileLocation(localPath).nativeFile.nameWithoutExtension
        return "$fileName.thumb_new2"
    }
}
