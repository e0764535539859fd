package app.bytes;

import java.io.EOFException;

import okio.Buffer;

// Stands in for okio's Buffer (renamed by the app build): hands on to okio's own Buffer; size
// follows it.
public final class ByteBuffer2 {

    private final Buffer buffer = new Buffer();
    public long size;

    public ByteBuffer2 writeByte(int value) {
        buffer.writeByte(value);
        size = buffer.size();
        return this;
    }

    public ByteBuffer2 writeUtf8(String text) {
        buffer.writeUtf8(text);
        size = buffer.size();
        return this;
    }

    public byte[] readByteArray(long count) throws EOFException {
        byte[] read = buffer.readByteArray(count);
        size = buffer.size();
        return read;
    }

}
