/*
 * Writes bytes straight into a ByteBuffer and remembers the position it started from, so
 * flipToOffset can rewind to the start of the written data. A buffer must be supplied before
 * writing, and a put past the limit throws BufferOverflowException.
 */
package io;

import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
    private int offset = 0;
    private ByteBuffer buffer;

    public ByteBufferOutputStream() {
        this.buffer = null;
    }

    public ByteBufferOutputStream(ByteBuffer buffer) {
        this.buffer = buffer;
        this.offset = buffer.position();
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public ByteBuffer flipToOffset() {
        // Only the position moves and the limit is untouched, so reading from the result covers
        // everything up to the old limit, not just what was written.
        return (ByteBuffer) ((Buffer) buffer).position(offset);
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.offset = buffer.position();
    }

    public void setBufferAtEnd(ByteBuffer buffer) {
        this.buffer = buffer;
        this.offset = buffer.position();
        ((Buffer) buffer).position(buffer.limit());
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }

    @Override
    public void write(int b) {
        buffer.put((byte) b);
    }

    @Override
    public void write(byte[] b) {
        buffer.put(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.put(b, off, len);
    }
}
