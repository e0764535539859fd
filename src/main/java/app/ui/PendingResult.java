/*
 * Mutable result slot holding a value plus done and failed flags, with public fields and no
 * accessors.
 */
package app.ui;

public final class PendingResult {
    public Object value;
    public boolean done;
    public boolean failed;
}
