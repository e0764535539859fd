/*
 * Immutable holder for two boolean flags set at construction.
 */
package app.ui;

public final class FlagPair {
    public final boolean flagOne;
    public final boolean flagTwo;

    public FlagPair(boolean a, boolean b) {
        this.flagOne = a;
        this.flagTwo = b;
    }
}
