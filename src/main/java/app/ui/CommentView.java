/*
 * Lists the three item actions. Each has a full and a short label, an idle and an active icon, and
 * a color value; SHARE uses the same icon in both states and color 0.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public enum CommentView {
    LIKE("Like", "Like", "♡", "♥", MainActivity.dangerColor),
    FAVORITE("Favorite", "Fav", "☆", "★", MainActivity.ACCENT_COLOR),
    SHARE("Share", "Share", "↗", "↗", 0);

    public final String activeIcon;
    public final int colorRes;
    public final String icon;
    public final String label;
    public final String shortLabel;

    private CommentView(String label, String shortLabel, String icon, String activeIcon, int colorRes) {
        this.label = label;
        this.shortLabel = shortLabel;
        this.icon = icon;
        this.activeIcon = activeIcon;
        this.colorRes = colorRes;
    }
}
