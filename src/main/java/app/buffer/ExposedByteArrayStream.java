package app.buffer;

import java.io.ByteArrayOutputStream;

/**
 * An efficient way to write the data into byte array output stream.
 * ByteArrayOutputStream doesn't allow access to the raw byte array without
 * copying. Don't use the stream after accessing the buffer because there is
 * no way to know if the array has already been copied.
 */
public class ExposedByteArrayStream extends ByteArrayOutputStream {

    public ExposedByteArrayStream() {
        super();
    }

    public ExposedByteArrayStream(final int size) {

        super(size);
    }

    public byte[] getBuffer() {

        // Only the first size() bytes hold written data; the rest of the array is unused capacity.
        return buf;
    }
}
