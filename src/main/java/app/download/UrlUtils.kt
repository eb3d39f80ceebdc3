package app.download

import android.net.Uri
import q4.a_2

object UrlUtils {
  /**
   * Returns null when a_2.a throws, so callers must handle null.
   */
  fun decodeToBytes(value: String): ByteArray? {
    var bytes: ByteArray? = null
    try {
      bytes = a_2.a(value)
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
