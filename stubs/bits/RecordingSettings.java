package bits;

import com.google.zxing.common.BitSource;

// Stands in for zxing's BitSource (renamed by the app build): reads bits, most significant first,
// from a byte array; hands on to zxing's own.
public final class RecordingSettings {

    private final BitSource source;

    public RecordingSettings(byte[] bytes) {
        this.source = new BitSource(bytes);
    }

    public int available() {
        return source.available();
    }

    public int readBits(int count) {
        return source.readBits(count);
    }

}
