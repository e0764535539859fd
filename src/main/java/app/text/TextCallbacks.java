package app.text;

import app.agent.ui.StringCallback;

/**
 * Keeps the latest text of a field whose value is read from the field itself when confirmed.
 */
public final class TextCallbacks implements StringCallback {
    public final int kind;
    public String value = "";

    public TextCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(String value) {
        this.value = value;
    }
}
