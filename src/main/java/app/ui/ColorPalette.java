/*
 * Resolves a light or dark set of opaque colors once, at construction, and maps state codes to
 * accent colors for the same theme. Every color passes through pickByTheme, which reads the dark
 * flag and forces full alpha. blend is a static helper that mixes two colors channel by channel
 * without touching the palette.
 */
package app.ui;

import app.state.LocaleSource;

public final class ColorPalette {
    public final boolean dark;
    public final int surface;
    public final int background;
    public final int accent;
    public final int muted;

    public ColorPalette(boolean dark) {
        // This must be assigned before the pickByTheme calls below, because pickByTheme reads it
        // to choose each color.
        this.dark = dark;
        surface = pickByTheme(0xf5f8fc, 0x0f1115);
        background = pickByTheme(0xffffff, 0x171b23);
        accent = pickByTheme(0x111827, 0xf5f7fa);
        muted = pickByTheme(0x475569, 0xcbd5e1);
    }

    /**
     * Linear mix of the red, green and blue channels, rounded, with alpha always forced to 0xff.
     * An amount of 0 gives start and 1 gives end. For example, start 0x000000 and end 0x0000ff at
     * 0.5 give blue 127.5, which rounds to 128, so the result is 0xff000080.
     */
    public static int blend(int start, int end, double amount) {
        int blended = 0xff000000;
        int[] shifts = {0, 8, 16};
        int channelIndex = 0;
        while (channelIndex < shifts.length) {
            int shift = shifts[channelIndex];
            int startComponent = (start >> shift) & 0xff;
            int endComponent = (end >> shift) & 0xff;
            int value = (int) Math.round(startComponent * (1.0 - amount) + endComponent * amount);
            blended |= value << shift;
            channelIndex += 1;
        }
        return blended;
    }

    public final int colorForState(int state) {
        // The raw state is first mapped through LocaleSource.lookup. Any lookup result not listed
        // here falls back to the palette's muted color.
        switch (LocaleSource.lookup(state)) {
            case 0:
            case 2:
                return pickByTheme(0x1d4ed8, 0x93c5fd);
            case 1:
                return pickByTheme(0x047857, 0x6ee7b7);
            case 3:
                return pickByTheme(0x6d28d9, 0xc4b5fd);
            case 4:
            case 6:
                return pickByTheme(0x92400e, 0xfcd34d);
            default:
                return muted;
        }
    }

    public final int pickByTheme(int lightValue, int darkValue) {
        int colorValue = dark ? darkValue : lightValue;
        // ORing in 0xff000000 makes the color fully opaque. For example, 0x0f1115 becomes
        // 0xff0f1115.
        return colorValue | 0xff000000;
    }
}
