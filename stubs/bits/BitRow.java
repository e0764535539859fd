package bits;

// Stands in for zxing's BitArray (renamed by the app build): a row of bits.
public final class BitRow {

    public final int size;
    private final boolean[] bits;

    public BitRow(boolean[] bits) {
        this.size = bits.length;
        this.bits = bits;
    }

    public boolean get(int index) {
        return bits[index];
    }

}
