/*
 * Wraps a BufferedReader as a lazy sequence of lines, reading at most one line ahead and only when
 * hasNext is asked.
 */
package io

import java.io.BufferedReader

internal class ReaderLineSequence(private val reader: BufferedReader) : Sequence<String> {
    override fun iterator(): Iterator<String> = LineIterator()

    private inner class LineIterator : Iterator<String> {
        private var nextLine: String? = null
        private var endReached: Boolean = false

        override fun next(): String {
            if (!hasNext()) throw NoSuchElementException()
            val line: String? = nextLine
            nextLine = null
            return line!!
        }

        override fun hasNext(): Boolean {
            // Repeated hasNext calls keep the buffered line until next clears it. After readLine
            // returns null the reader is not read again.
            if (nextLine == null && !endReached) {
                nextLine = reader.readLine()
                if (nextLine == null) {
                    endReached = true
                }
            }
            return nextLine != null
        }
    }

}
