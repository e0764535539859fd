/*
 * Holds a string with a stamp and a flag; reset empties all three.
 */
package app.ui;

public final class CachedValue {
    public String value;
    public long stamp;
    public boolean flag;

    public final void reset() {
        value = "";
        stamp = 0L;
        flag = false;
    }
}
