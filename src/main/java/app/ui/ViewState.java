/*
 * Mutable holder with three texts that start empty and seven int counters that start at zero.
 */
package app.ui;

public final class ViewState {
    public String title = "";
    public String subtitle = "";
    public String label = "";
    public int current;
    public int total;
    public int progress;
    public int start;
    public int end;
    public int retries;
    public int limit;
}
