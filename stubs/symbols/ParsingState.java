package symbols;

// Stands in for zxing's RSS expanded CurrentParsingState (renamed by the app build): the bit
// position and the encodation (1 numeric, 2 alphanumeric, 3 ISO/IEC 646).
public final class ParsingState {

    public int position;
    public int encoding;

}
