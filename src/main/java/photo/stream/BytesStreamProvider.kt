package photo.stream

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Provides a stream over an in-memory byte array.
 */
class BytesStreamProvider(private val bytes: ByteArray) : StreamProvider() {
    /**
     * Each call wraps the same array in a fresh stream, so it can be opened repeatedly.
     */
    override fun openStream(): InputStream {
        return ByteArrayInputStream(bytes)
    }
}
