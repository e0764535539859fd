/*
 * Holds the gate for AI processing: a fixed set of event type names, a process-wide permission
 * flag, and checks of a stored acceptance date. readDeviceAcceptance loads a JSON map from private
 * preferences. hasAcceptedAiDisclosure and isConsentCurrent look up a date string, in that map or
 * in a user object, and accept it only when isValidDate passes and it is not earlier than a
 * built-in cutoff. requireAiPermission reads only the atomic flag and ignores the stored dates.
 */
package app.ui;

import android.content.Context;

import art.lazying.echomind.MainActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class AiConsent {
    /**
     * Read-only set of event names; adding to it throws UnsupportedOperationException.
     */
    public static final Set<String>    aiEventTypes = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "audio_chunk", "text_message", "ai_title_conversation",
                    "dm_live_translate", "dm_live_invite", "dm_live_partial",
                    "dm_refetch_enhancements", "dm_refetch_language_voice",
                    "group_refetch_enhancements", "group_refetch_language_voice",
                    "group_send_voice_final", "refetch_language_for_message",
                    "refetch_language_voice_for_message")));
    /**
     * Starts false, so requireAiPermission throws until the flag is set to true; atomic so any
     * thread can read it.
     */
    public static final AtomicBoolean permissionGranted = new AtomicBoolean(false);

    /**
     * Returns the stored map, which hasAcceptedAiDisclosure reads by the user id as a string key.
     */
    public static JSONObject readDeviceAcceptance(Context context) {
        String raw = context.getSharedPreferences("echomind_native", Context.MODE_PRIVATE)
                .getString("echomind.android.aiDisclosure.deviceAcceptance", "");
        // A missing or empty preference gives an empty object, so lookups fall back to their ""
        // default.
        if (raw == null || raw.isEmpty()) return new JSONObject();
        // Unparseable JSON is swallowed and treated like no acceptance at all.
        try { return new JSONObject(raw); } catch (Exception ignored) { return new JSONObject(); }
    }

    public static boolean hasAcceptedAiDisclosure(MainActivity activity, int userId) {
        // Ids of zero or below are refused before preferences are read.
        if (userId <= 0) return false;
        String accepted = readDeviceAcceptance(activity).optString(String.valueOf(userId), "");
        return isValidDate(accepted) && accepted.compareTo("2026-09-24") >= 0;
    }

    /**
     * Checks only the shape dddd-dd-dd after trimming, not whether the month or day exists. For
     * example "12345-6-78" has length 10 but parts of length 5, 1 and 2, so it fails.
     */
    public static boolean isValidDate(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.length() != 10) return false;
        String[] parts = trimmed.split("-");
        if (parts.length != 3 || parts[0].length() != 4 || parts[1].length() != 2 || parts[2].length() != 2) return false;
        for (String part : parts) for (int i = 0; i < part.length(); i++) if (!Character.isDigit(part.charAt(i))) return false;
        return true;
    }

    public static void requireAiPermission() throws ChatException {
        if (!permissionGranted.get())
            throw new ChatException("AI processing permission has not been granted");
    }

    public static boolean isConsentCurrent(JSONObject user) {
        String accepted = user.optString("aiProcessingConsentVersion", "").trim();
        // The trimmed value has a fixed-width digit layout, so string comparison orders it the
        // same way as the dates.
        return isValidDate(accepted) && accepted.compareTo("2026-09-24") >= 0;
    }
}
