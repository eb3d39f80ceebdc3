package streams

import java.io.InputStream
import java.io.OutputStream

object StreamUtils {
    /**
     * Copies all of input to output; neither stream is closed. Returns the byte count.
     */
    @JvmStatic
    fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}
