package app.bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Stands in for okio's Buffer (renamed by the app build): bytes written, then read from the front.
public final class ByteBuffer2 {

    private byte[] bytes = new byte[0];
    public long size;

    public ByteBuffer2 writeByte(int value) {
        return write(new byte[]{(byte) value});
    }

    public ByteBuffer2 writeUtf8(String text) {
        return write(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] readByteArray(long count) {
        ByteChecks.checkOffsetAndCount(size, 0, count);
        byte[] read = Arrays.copyOf(bytes, (int) count);
        bytes = Arrays.copyOfRange(bytes, (int) count, bytes.length);
        size = bytes.length;
        return read;
    }

    private ByteBuffer2 write(byte[] more) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes, 0, bytes.length);
        out.write(more, 0, more.length);
        bytes = out.toByteArray();
        size = bytes.length;
        return this;
    }

}
