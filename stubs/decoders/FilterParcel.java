package decoders;

// Stands in for zxing's RSS expanded DecodedNumeric (renamed by the app build): two digits, 10
// standing for FNC1.
public final class FilterParcel {

    public final int newPosition;
    public final int firstDigit;
    public final int secondDigit;

    public FilterParcel(int newPosition, int firstDigit, int secondDigit) {
        this.newPosition = newPosition;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }

}
