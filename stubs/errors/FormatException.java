package errors;

// Stands in for zxing's FormatException (renamed by the app build): the symbol's content does not
// follow its format.
public final class FormatException extends Exception {

    public static FormatException getInstance() {
        return new FormatException();
    }

}
