package app.ui;

/** The phrase being recognised: its latest text, whether it is still unsent, and when it changed. */
public final class PhraseBuffer {
    public String text = "";
    public boolean pending;
    public long lastUpdateMs;

    public void clear() {
        text = "";
        pending = false;
        lastUpdateMs = System.currentTimeMillis();
    }
}
