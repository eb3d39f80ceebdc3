/*
 * Callback interface that receives decoded HTTP/2 events for each stream id: stream resets, header
 * blocks, and data payloads read from a BufferedSource. DEFAULT accepts every call and throws the
 * data away.
 */
package app.http2;

import okio.BufferedSource;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import java.io.IOException;
import java.util.List;

public interface FrameHandler {
    void onReset(int streamId, ErrorCode errorCode);

    boolean onHeaders(int streamId, List<Header> headers);

    boolean onHeadersEnd(int streamId, List<Header> headers, boolean inFinished);

    boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;

    // No-op implementation that accepts everything and skips incoming data
    FrameHandler DEFAULT = new FrameHandler() {
        @Override public void onReset(int streamId, ErrorCode errorCode) {}

        @Override public boolean onHeaders(int streamId, List<Header> headers) {
            return true;
        }

        @Override
        public boolean onHeadersEnd(int streamId, List<Header> headers, boolean inFinished) {
            return true;
        }

        @Override public boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException {
            // Skipping byteCount bytes consumes the payload from the shared source, so the next
            // read starts after this data even though nothing is kept.
            source.skip(byteCount);
            return true;
        }
    };
}
