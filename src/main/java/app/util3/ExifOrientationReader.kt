package app.util3

import android.media.ExifInterface
import java.io.InputStream

/**
 * Reads the EXIF orientation of a JPEG stream as a clockwise rotation in degrees (0, 90, 180, 270).
 */
object ExifOrientationReader {

    @JvmStatic
    fun readOrientation(stream: InputStream?): Int {
        val exif = ExifInterface(checkNotNull(stream))
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}
