package decoders;

// Stands in for zxing's RSS expanded DecodedInformation (renamed by the app build): a decoded field
// and, when the field ended mid-pair, the digit carried to the next one.
public final class DecodedInfo {

    public final int newPosition;
    public final String text;
    public final boolean remaining;
    public final int remainingValue;

    public DecodedInfo(int newPosition, String text) {
        this.newPosition = newPosition;
        this.text = text;
        this.remaining = false;
        this.remainingValue = 0;
    }

    public DecodedInfo(int newPosition, int remainingValue, String text) {
        this.newPosition = newPosition;
        this.text = text;
        this.remaining = true;
        this.remainingValue = remainingValue;
    }

}
