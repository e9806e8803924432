/*
 * Reads bytes from a ByteBuffer through the InputStream interface, advancing the buffer's own
 * position, so callers can also query the position and limit directly. The constructor marks the
 * starting position, so reset without an earlier mark call returns there.
 */
package io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
    private ByteBuffer buffer;

    public ByteBufferInputStream(ByteBuffer buffer) {
        this.buffer = buffer;
        ((Buffer) buffer).mark();
    }

    public int getLimit() {
        return buffer.limit();
    }

    @Override
    public int available() {
        return buffer.remaining();
    }

    @Override
    public void close() {

    }

    public long getPosition() {
        return buffer.position();
    }

    @Override
    public synchronized void mark(int readlimit) {
        ((Buffer) buffer).mark();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public int read() throws IOException {
        try {
            return buffer.get() & 0xFF;
        } catch (BufferUnderflowException e) {
            throw new IOException("Unexpected end of input stream at position " + getPosition());
        }
    }

    @Override
    public int read(byte[] b) {
        if (buffer.remaining() <= 0) {
            return -1;
        }
        int remaining = buffer.remaining();
        int bb = b.length;
        // Reads at most the array length. For example, with 10 bytes left and a 4-byte array, it
        // reads and returns 4.
        int readbyte = Math.min(remaining, bb);
        buffer.get(b, 0, readbyte);
        return readbyte;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        // A zero-length request on an exhausted buffer returns 0, not -1.
        if ((buffer.remaining() <= 0) && (len > 0))
            return -1;
        else {
            int defer = Math.min(buffer.remaining(), len);
            buffer.get(b, off, defer);
            return defer;
        }
    }

    @Override
    public synchronized void reset() {
        ((Buffer) buffer).reset();
    }

    @Override
    public long skip(long n) {
        long defer = Math.min(buffer.remaining(), n);
        ((Buffer) buffer).position((int) (buffer.position() + defer));
        return defer;
    }
}
