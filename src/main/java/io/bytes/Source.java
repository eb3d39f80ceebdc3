/*
 * Byte source reading into a Buffer by byte count; unlike Sink, its close may throw IOException.
 */
package io.bytes;

import java.io.Closeable;
import java.io.IOException;
import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    @Override
    void close() throws IOException;

    long read(Buffer sink, long byteCount);

    Timeout timeout();
}
