package app.download

import android.net.Uri
import okio.ByteString.Companion.decodeBase64

object UrlUtils {
  /**
   * Returns null when the value is not base64, so callers must handle null.
   */
  fun decodeToBytes(value: String): ByteArray? {
    var bytes: ByteArray? = null
    try {
      bytes = value.decodeBase64()?.toByteArray()
    } catch (_: Exception) {

    }
    return bytes
  }

  fun encodeUrlComponent(value: String): String = Uri.encode(value)

  /**
   * Throws IllegalStateException when the uri has no path segment.
   */
  fun getFileName(uri: String): String = checkNotNull(Uri.parse(uri).lastPathSegment)
}
