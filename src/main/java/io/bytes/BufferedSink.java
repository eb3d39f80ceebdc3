/*
 * Buffered byte sink contract that is also a NIO writable channel; its write methods return the
 * sink so calls can be chained.
 */
package io.bytes;

import java.nio.channels.WritableByteChannel;
import okio.Buffer;
import okio.ByteString;

public interface BufferedSink extends Sink, WritableByteChannel {
    Buffer buffer();

    BufferedSink write(ByteString byteString);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    long writeAll(Source source);

    BufferedSink writeByte(int i);

    BufferedSink writeInt(int i);

    BufferedSink writeLong(long j);

    BufferedSink writeShort(int i);

    /**
     * Redeclared without a throws clause, so flushing needs no checked IOException handling.
     */
    @Override
    void flush();

    BufferedSink emitCompleteSegments();

    BufferedSink writeDecimalLong(long v);

    BufferedSink writeUtf8(String string);
}
