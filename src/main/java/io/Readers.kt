package io

import java.io.BufferedReader
import java.io.Reader

/**
 * Calls [action] for each line of this reader and closes the reader.
 */
public fun Reader.forEachLine(action: (String) -> Unit): Unit {
    // An existing BufferedReader is used as is; the reader is closed even if action throws.
    val reader = if (this is BufferedReader) this else BufferedReader(this, DEFAULT_BUFFER_SIZE)
    reader.use { it.sequenceOfLines().forEach(action) }
}

/**
 * Reads this reader content as a sequence of lines.
 */
public fun BufferedReader.sequenceOfLines(): Sequence<String> = ReaderLineSequence(this).constrainOnce()
