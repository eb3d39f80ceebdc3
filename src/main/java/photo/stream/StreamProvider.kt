package photo.stream

import java.io.InputStream

/**
 * Source of a photo's bytes that can be opened again for each read (bounds, decode, EXIF).
 */
abstract class StreamProvider {
    abstract fun openStream(): InputStream?
}
