/*
 * Wraps an OkHttp RequestBody so its bytes pass through ProgressSink, which reports start, percent
 * and completion to a ProgressListener. Content length and type come from the delegate unchanged.
 * writeTo wraps the given sink, lets the delegate write into a buffer over it, then flushes.
 */
package progress

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

class ProgressForwardingSink(private val delegate: RequestBody, private val callback: ProgressListener): RequestBody() {
    private var progressSink: ProgressSink? = null

    override fun writeTo(sink: BufferedSink) {
        // A new ProgressSink per writeTo restarts the byte count each time the body is written.
        progressSink = ProgressSink(sink)
        val bufferedSink: BufferedSink = progressSink!!.buffer()

        delegate.writeTo(bufferedSink)

        // The okio buffer holds bytes until flushed. Without this flush, the last segment would
        // never reach ProgressSink or the network.
        bufferedSink.flush()
    }

    override fun contentLength(): Long {
        return delegate.contentLength()
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    interface ProgressListener {
        fun onComplete()
        fun onStart()
        fun onProgress(percent: Int)
    }

    inner class ProgressSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten: Long = 0

        /**
         * onStart fires before the first write. Each write is flushed downstream, then counted.
         * For example, 25,000 of 100,000 bytes reports 25. onComplete fires only when the count
         * exactly equals contentLength, so it never fires when contentLength is −1 (unknown).
         */
        override fun write(source: Buffer, byteCount: Long) {
            if (bytesWritten == 0L) {
                callback.onStart()
            }
            super.write(source, byteCount)

            flush()

            bytesWritten += byteCount
            callback.onProgress((bytesWritten * 100f / contentLength()).toInt())

            if (bytesWritten == contentLength()) {
                callback.onComplete()
            }
        }
    }
}
