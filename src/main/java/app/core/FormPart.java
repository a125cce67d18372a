/*
 * Holds a view into the shared multipart body, where offset and length mark this part's bytes, and
 * getInputStream() reads them without copying. After release() drops the reference, further reads
 * throw IOException.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.Getter;

/**
 * One multipart/form-data part; fileName is null for plain fields.
 */
public final class FormPart {
    @Getter
    private final String name;
    @Getter
    private final String fileName;
    /**
     * Not final, so release() can clear it.
     */
    private byte[] bytes;
    private final int offset;
    private final int length;

    FormPart(String name, String fileName, byte[] bytes, int offset, int length) {
        this.name = name;
        this.fileName = fileName;
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public InputStream getInputStream() throws IOException {
        if (bytes == null) {
            throw new IOException("part released");
        }
        return new ByteArrayInputStream(bytes, offset, length);
    }

    public void release() {
        bytes = null;
    }
}
