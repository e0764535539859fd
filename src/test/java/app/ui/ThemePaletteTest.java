/*
 * Robolectric tests for ThemePalette: theme-name normalization, palette choice, hex color parsing,
 * and the adapt mapping that dark palettes apply to light colors.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemePaletteTest {

    @Test
    public void themeNamesPickTheirPaletteAndUnknownNamesFallBack() {
        // Names are trimmed and compared without case; "Bright" maps to radiant, and an unknown
        // name or null falls back to default_light.
        assertEquals("radiant", ThemePalette.normalizeThemeName(" Bright "));
        assertEquals("default_light", ThemePalette.normalizeThemeName("neon"));
        assertEquals("default_light", ThemePalette.normalizeThemeName(null));
        ThemePalette dark = ThemePalette.forTheme("DARK");
        assertTrue(dark.dark);
        assertEquals(0xff0f1115, dark.background);
        ThemePalette fallback = ThemePalette.forTheme("neon");
        assertFalse(fallback.dark);
        assertEquals(0xff2563eb, fallback.accent);
    }

    @Test
    public void colorsParseWithOrWithoutAlphaAndDarkPalettesAdaptLightColors() {
        // Six hex digits get full alpha, eight digits keep their own alpha, the leading # is
        // optional, and three digits throw IllegalArgumentException.
        assertEquals(0xff2563eb, ThemePalette.parseColor("#2563eb"));
        assertEquals(0x80112233, ThemePalette.parseColor("80112233"));
        try {
            ThemePalette.parseColor("#123");
            throw new AssertionError("short color accepted");
        } catch (IllegalArgumentException expected) {
        }
        ThemePalette dark = ThemePalette.forTheme("dark");
        // A dark palette maps white to its surface color, while the light palette leaves white
        // unchanged.
        assertEquals(dark.surface, dark.adapt(0xffffffff));
        assertEquals(0xffffffff, ThemePalette.forTheme("light").adapt(0xffffffff));
    }
}
