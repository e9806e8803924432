/*
 * Builds and parses binary IPP messages: create and createPrintJob fill a request with three
 * operation attributes through put, toBytes lays out the version, code, request id and one
 * operation group, and read rebuilds a message from a reply stream. The two maps share their keys,
 * one holding each attribute's value tag and the other its raw value bytes, so lookups such as
 * getBoolean consult both. Only one value is kept per name, and a later attribute with the same
 * name replaces an earlier one's value.
 */
package app.ipp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One IPP/1.1 message (RFC 8010 encoding): the operation id of a request or the status code of a
 * response, the request id and the attributes. A request carries the operation attributes
 * charset, natural language and printer-uri; a response is read back with all its attributes.
 */
public class IppRequest {
    private static final int GET_PRINTER_ATTRIBUTES = 0x000B;
    private static final int PRINT_JOB = 0x0002;

    private static final int TAG_OPERATION = 0x01;
    private static final int TAG_END = 0x03;
    private static final int TAG_BOOLEAN = 0x22;
    private static final int TAG_URI = 0x45;
    private static final int TAG_CHARSET = 0x47;
    private static final int TAG_LANGUAGE = 0x48;

    private final int code;
    private final int requestId;
    /**
     * Insertion order is kept, so toBytes writes attributes in the order put added them.
     */
    private final Map<String, byte[]> values = new LinkedHashMap<>();
    private final Map<String, Integer> tags = new LinkedHashMap<>();

    private IppRequest(int code, int requestId) {
        this.code = code;
        this.requestId = requestId;
    }

    /**
     * A Get-Printer-Attributes request with the given request id.
     */
    public static IppRequest create(int requestId, String url) {
        return create(GET_PRINTER_ATTRIBUTES, requestId, url);
    }

    /**
     * A Print-Job request with the given request id; the document follows it.
     */
    public static IppRequest createPrintJob(int requestId, String url) {
        return create(PRINT_JOB, requestId, url);
    }

    private static IppRequest create(int operation, int requestId, String url) {
        IppRequest request = new IppRequest(operation, requestId);
        // Charset must come first and natural language second in the operation group, which the
        // insertion order gives.
        request.put(TAG_CHARSET, "attributes-charset", "utf-8");
        request.put(TAG_LANGUAGE, "attributes-natural-language", "en-us");
        request.put(TAG_URI, "printer-uri", url);
        return request;
    }

    private void put(int tag, String name, String value) {
        this.tags.put(name, tag);
        this.values.put(name, value.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // 0x0101 is major version 1, minor version 1.
            out.writeShort(0x0101);
            out.writeShort(this.code);
            out.writeInt(this.requestId);
            out.writeByte(TAG_OPERATION);
            // Each attribute is a tag byte, a two-byte name length, the name, a two-byte value
            // length and the value; the charset one takes 1+2+18+2+5 = 28 bytes.
            for (Map.Entry<String, byte[]> entry : this.values.entrySet()) {
                byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
                out.writeByte(this.tags.get(entry.getKey()));
                out.writeShort(name.length);
                out.write(name);
                out.writeShort(entry.getValue().length);
                out.write(entry.getValue());
            }
            out.writeByte(TAG_END);
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail, so this only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one message up to its end-of-attributes tag. Of an attribute with several values the
     * first is kept.
     */
    public static IppRequest read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        in.readUnsignedShort();
        IppRequest message = new IppRequest(in.readUnsignedShort(), in.readInt());
        String name = null;
        int tag;
        while ((tag = in.readUnsignedByte()) != TAG_END) {
            // Tags below 0x10 are group delimiters such as the operation group tag; they carry no
            // name or value, so the loop moves on to the next byte.
            if (tag < 0x10) {
                continue;
            }
            byte[] nameBytes = new byte[in.readUnsignedShort()];
            in.readFully(nameBytes);
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            // Extra values of a multi-valued attribute have an empty name and are dropped here,
            // which keeps the first value. A stream that ends before the end tag throws
            // EOFException.
            if (nameBytes.length > 0) {
                name = new String(nameBytes, StandardCharsets.UTF_8);
                message.tags.put(name, tag);
                message.values.put(name, value);
            }
        }
        return message;
    }

    public int getCode() {
        return this.code;
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        byte[] value = this.values.get(name);
        // A missing name, a value not exactly one byte long or a non-boolean tag yields the
        // default; otherwise 0x00 reads as false and any other byte, e.g. 0x01, as true.
        if (value == null || value.length != 1 || this.tags.get(name) != TAG_BOOLEAN) {
            return defaultValue;
        }
        return value[0] != 0;
    }
}
