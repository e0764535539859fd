/*
 * A mutable pair of a boolean flag and a long timestamp, starting at false and zero.
 */
package app.ui;

public final class TimedFlag {
    public boolean enabled;
    public long timestamp;

    public TimedFlag() {
    }
}
