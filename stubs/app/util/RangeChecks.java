package app.util;

// Stands in for okio's end-index check (renamed by the app build): an end within the array.
public final class RangeChecks {

    public static int checkRange(int end, int size) {
        if (end < 0 || end > size) {
            throw new ArrayIndexOutOfBoundsException("endIndex=" + end + " size=" + size);
        }
        return end;
    }

}
