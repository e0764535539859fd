package decoders;

// Stands in for zxing's RSS expanded DecodedChar (renamed by the app build).
public final class DecodedCharacter {

    public final int newPosition;
    public final char value;

    public DecodedCharacter(int newPosition, char value) {
        this.newPosition = newPosition;
        this.value = value;
    }

}
