/*
 * Contract for objects that report their size and type and can write or read their bytes.
 */
package io;

import java.io.IOException;
import java.io.OutputStream;

public interface Serializable2 {
    int size();

    void writeTo(OutputStream wBuffer) throws IOException;

    int getType();

    void readFrom(ByteBufferInputStream rbuffer) throws IOException;
}
