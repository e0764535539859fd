package app.bytes;

// Stands in for okio's ByteString (renamed by the app build): immutable bytes, with their UTF-8
// text once known.
public final class ByteString {

    public static final ByteString EMPTY = new ByteString(new byte[0]);

    public final byte[] data;
    public String utf8;

    public ByteString(byte[] data) {
        this.data = data;
    }

}
