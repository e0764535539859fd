/*
 * Holds a theme's colors as ARGB ints and turns theme names into palettes. forTheme normalizes the
 * name, then create parses each hex literal with parseColor; an unknown name falls back to the
 * default light palette. adapt lets views written with fixed light colors follow a dark palette.
 */
package app.ui;

import java.util.Locale;

public final class ThemePalette {

	/**
	 * Only dark palettes remap colors in adapt; light palettes return every input unchanged.
	 */
	public final boolean dark;
	public final int background;
	public final int surface;
	public final int surfaceAlt;
	public final int text;
	public final int textMuted;
	public final int border;
	public final int accent;
	public final int accentSoft;
	public final int secondary;
	public final int success;
	public final int onAccent;
	public final int hint;

	public ThemePalette(boolean dark, int background, int surface, int surfaceAlt, int text, int muted, int border, int accent, int accentSoft, int secondary, int success, int onAccent, int hint) {
		this.dark = dark;
		this.background = background;
		this.surface = surface;
		this.surfaceAlt = surfaceAlt;
		this.text = text;
		this.textMuted = muted;
		this.border = border;
		this.accent = accent;
		this.accentSoft = accentSoft;
		this.secondary = secondary;
		this.success = success;
		this.onAccent = onAccent;
		this.hint = hint;
	}

	// Parses RRGGBB or AARRGGBB, with or without a leading '#'.
	public static int parseColor(String value) {
		String hex = "";
		if (value != null) {
		    // Every '#' is removed, not just a leading one. Null becomes empty and then fails the
		    // length check.
		    hex = value.trim().replace("#", "");
		}
		if (hex.length() == 6) {
		    // A six-digit value gets full opacity, so "#000000" becomes "ff000000".
		    hex = "ff".concat(hex);
		}
		if (hex.length() != 8) {
		    throw new IllegalArgumentException("Expected RRGGBB or AARRGGBB color");
		}
		// Parsing as a long avoids overflow when alpha is 0x80 or above. The int cast keeps the
		// low 32 bits, turning ff000000 (4278190080) into -16777216.
		return (int)Long.parseLong(hex, 16);
	}

	public static ThemePalette forTheme(String name) {
		// Names go through normalizeThemeName first, so "Bright" builds the radiant palette, and
		// "default", "default_light" or any unknown name reach the default branch.
		switch (normalizeThemeName(name)) {
			case "aurora":
			    return create(true, "#0b0f1a", "#141826", "#1e2236", "#e6ecf3", "#cbd5e1", "#475569", "#818cf8",
			                    "#181a2c", "#312e81", "#064e3b", "#ffffff", "#dbeafe");
			case "legacy":
			    return create(false, "#677be6", "#f8faff", "#eef2ff", "#0f172a", "#475569", "#c7d2fe", "#4f46e5",
			                    "#677be6", "#797fdb", "#4f46e5", "#ffffff", "#e0e7ff");
			case "dark":
			    return create(true, "#0f1115", "#171b23", "#1e293b", "#f5f7fa", "#cbd5e1", "#334155", "#60a5fa",
			                    "#111827", "#1d4ed8", "#0f766e", "#ffffff", "#cbd5e1");
			case "light":
			    return create(false, "#f7fbff", "#ffffff", "#f1f5f9", "#111318", "#475569", "#dbe6f6", "#2563eb",
			                    "#eff6ff", "#dbeafe", "#bfdbfe", "#111318", "#475569");
			case "vivid":
			    return create(false, "#f8fbff", "#ffffff", "#f3f1fb", "#0f172a", "#475569", "#ddd6fe", "#6366f1",
			                    "#eef2ff", "#fce7f3", "#ecfdf5", "#0f172a", "#475569");
			case "radiant":
			    return create(false, "#fafafa", "#ffffff", "#f8fafc", "#111318", "#475569", "#e5e7eb", "#e85d75",
			                    "#ffe6c7", "#ffd6e5", "#fbcfe8", "#0f172a", "#475569");
			default:
			    // "default_light", "default" and anything else
			    return create(false, "#f5f8fc", "#ffffff", "#f8fafc", "#111827", "#6b7280", "#d1d5db", "#2563eb", "#111827",
			                    "#2563eb", "#0d9488", "#ffffff", "#cbd5e1");
		}
	}

	public static String normalizeThemeName(String name) {
		String normalized;
		if (name == null) {
		    normalized = "";
		} else {
		    // Trimming and lowercasing make " Dark " match "dark". Null is treated as empty and so
		    // becomes default_light.
		    normalized = name.trim().toLowerCase(Locale.ROOT);
		}
		switch (normalized) {
			case "aurora":
			case "legacy":
			case "dark":
			case "light":
			case "vivid":
			case "radiant":
			case "default_light":
			case "default":
			    return normalized;
			case "bright":
			    return "radiant";
			default:
			    return "default_light";
		}
	}

	public static ThemePalette create(boolean dark, String background, String surface, String surfaceAlt, String text, String muted, String border, String accent, String accentSoft,
	                String secondary, String success, String onAccent, String hint) {
		// Arguments are parsed in field order. A malformed literal throws IllegalArgumentException
		// or NumberFormatException from parseColor.
		return new ThemePalette(dark, parseColor(background), parseColor(surface), parseColor(surfaceAlt), parseColor(text), parseColor(muted), parseColor(border),
		                parseColor(accent), parseColor(accentSoft), parseColor(secondary), parseColor(success), parseColor(onAccent), parseColor(hint));
	}

	// Maps fixed light-theme colors to their counterparts when this palette is dark.
	public final int adapt(int color) {
		// For example, in a dark palette white maps to surface, so a card hard-coded white takes
		// the palette's surface color. Unmatched colors pass through unchanged.
		if (dark) {
		    if (color == parseColor("#ffffff")) {
		        return surface;
		    }
		    if (color == parseColor("#f8fafc") || color == parseColor("#f1f5f9") || color == parseColor("#f3f4f6")
		                    || color == parseColor("#eff6ff") || color == parseColor("#e2e8f0")) {
		        return surfaceAlt;
		    }
		    if (color == parseColor("#dbeafe") || color == parseColor("#bfdbfe")) {
		        // These two colors map to one fixed literal rather than to a palette field.
		        return parseColor("#1e3a5f");
		    }
		    if (color == parseColor("#d1d5db") || color == parseColor("#cbd5e1") || color == parseColor("#93c5fd")) {
		        return border;
		    }
		}
		return color;
	}

}
