/*
 * copyTo pumps bytes through one reused buffer until read returns a negative count and reports the
 * total copied; readBytes gathers a whole stream into memory through copyTo.
 */
package io

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

public fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var bytesCopied: Long = 0
    val buffer = ByteArray(bufferSize)
    var bytes = read(buffer)
    while (bytes >= 0) {
        out.write(buffer, 0, bytes)
        bytesCopied += bytes
        bytes = read(buffer)
    }
    return bytesCopied
}

public fun InputStream.readBytes(): ByteArray {
    // The starting capacity is at least DEFAULT_BUFFER_SIZE, or larger when available() already
    // reports more.
    val buffer = ByteArrayOutputStream(maxOf(DEFAULT_BUFFER_SIZE, this.available()))
    copyTo(buffer)
    return buffer.toByteArray()
}
