package app.bytes;

// Stands in for okio's checkOffsetAndCount (renamed by the app build).
public final class ByteChecks {

    public static void checkOffsetAndCount(long size, long offset, long count) {
        if ((offset | count) < 0 || offset > size || size - offset < count) {
            throw new ArrayIndexOutOfBoundsException("size=" + size + " offset=" + offset + " byteCount=" + count);
        }
    }

}
