/*
 * Buffered byte source contract that is also a NIO readable channel, offering typed, string, line
 * and whole-array reads over its buffer.
 */
package io.bytes;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import okio.Buffer;
import okio.ByteString;

public interface BufferedSource extends Source, ReadableByteChannel {
    byte[] readByteArray();

    ByteString readByteString(long j) throws EOFException;

    /**
     * Fixed-size reads like this one declare EOFException, the checked error for running out of
     * input.
     */
    byte readByte() throws EOFException;

    Buffer buffer();

    byte[] readByteArray(long byteCount) throws EOFException;

    InputStream inputStream();

    boolean exhausted();

    int readInt() throws EOFException;

    long readAll(Sink sink);

    long readDecimalLong() throws EOFException;

    long readLong() throws EOFException;

    void readFully(byte[] sink) throws EOFException;

    void require(long byteCount) throws EOFException;

    String readString(Charset charset);

    short readShort() throws EOFException;

    String readUtf8Line();

    String readUtf8LineStrict();

    String readUtf8(long byteCount);

    Buffer getBuffer();

    boolean rangeEquals(long offset, ByteString bytes);

    boolean request(long byteCount);

    void skip(long byteCount);
}
