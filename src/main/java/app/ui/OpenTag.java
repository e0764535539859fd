package app.ui;

/** A markup tag still open: its name and the text colour to restore when it closes. */
public final class OpenTag {
    public final int ink;
    public final String name;

    public OpenTag(int ink, String name) {
        this.ink = ink;
        this.name = name;
    }
}
