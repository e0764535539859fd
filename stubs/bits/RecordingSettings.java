package bits;

// Stands in for zxing's BitSource (renamed by the app build): reads bits, most significant first,
// from a byte array.
public final class RecordingSettings {

    private final byte[] bytes;
    private int bitOffset;

    public RecordingSettings(byte[] bytes) {
        this.bytes = bytes;
    }

    public int available() {
        return 8 * bytes.length - bitOffset;
    }

    public int readBits(int count) {
        if (count < 1 || count > 32 || count > available()) {
            throw new IllegalArgumentException(String.valueOf(count));
        }
        int result = 0;
        for (int i = 0; i < count; i++, bitOffset++) {
            result = result << 1 | (bytes[bitOffset >> 3] >> (7 - (bitOffset & 7)) & 1);
        }
        return result;
    }

}
