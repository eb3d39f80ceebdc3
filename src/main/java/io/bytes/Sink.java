/*
 * Byte sink taking counted writes from a Buffer; close and flush throw no checked IOException.
 */
package io.bytes;

import java.io.Closeable;
import java.io.Flushable;
import okio.Buffer;
import okio.Timeout;

public interface Sink extends Closeable, Flushable {
    @Override
    void close();

    Timeout timeout();

    void write(Buffer source, long byteCount);

    @Override
    void flush();
}
