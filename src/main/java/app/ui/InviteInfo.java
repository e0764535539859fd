/*
 * Holds one immutable set of invitation display values, each text field cleaned through
 * EchoMindRepository.cleanField as it is stored.
 */
package app.ui;

public final class InviteInfo {
    public final String text;
    public final String title;
    public final String language;
    public final int width;
    public final int height;
    public final int selectedIndex;
    public final boolean enabled;
    public final boolean visible;
    public final boolean locked;
    public final String source;
    public final boolean ready;

    public InviteInfo(String text, String title, String language, int width, int height, int selectedIndex, boolean enabled, boolean visible, boolean locked, String source, boolean ready) {
        this.text = EchoMindRepository.cleanField(text);
        this.title = EchoMindRepository.cleanField(title);
        // An empty cleaned language falls back to "english"; negative width and height become 0.
        this.language = EchoMindRepository.cleanField(language).isEmpty() ? "english" : EchoMindRepository.cleanField(language);
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        // selectedIndex is kept as given, without clamping.
        this.selectedIndex = selectedIndex;
        this.enabled = enabled;
        this.visible = visible;
        this.locked = locked;
        this.source = EchoMindRepository.cleanField(source);
        this.ready = ready;
    }

    public boolean hasSelection() {
        // Any nonzero index counts while enabled: -1 or 3 is a selection, 0 is not.
        return enabled && (selectedIndex < 0 || selectedIndex > 0);
    }
}
