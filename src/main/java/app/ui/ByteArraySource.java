/*
 * Stream source over an in-memory byte array, where each call to open returns a fresh stream that
 * starts at the beginning of the same array.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteArraySource implements StreamSource {
    public final int kind;
    public final byte[] bytes;

    public ByteArraySource(int kind, byte[] bytes) {
        this.kind = kind;
        this.bytes = bytes;
    }

    @Override public InputStream open() {
        switch (kind) {
            case 0:
                return new ByteArrayInputStream(bytes);
            default:
                return new ByteArrayInputStream(bytes);
        }
    }
}
