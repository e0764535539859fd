/*
 * Holder of one string. The byte constructor stores its argument as is, while the int constructor
 * turns null into an empty string for every tag.
 */
package app.ui;

public final class LabelText {
    public final String text;

    public LabelText(String str, byte b) {
        this.text = str;
    }

    public LabelText(int i, String str) {
        switch (i) {
            case 1:
                this.text = str == null ? "" : str;
                return;
            default:
                this.text = str == null ? "" : str;
                return;
        }
    }
}
