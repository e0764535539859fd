package app.reward;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.ui.AccountStore;
import app.ui.ReaderStyle;
import art.lazying.echomind.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * A holder whose slots serve several roles. Kind 14 builds a socket request: highestDay holds the
 * URL and lastDay the headers. The scoped cookie session keeps the cookie name in highestDay, the
 * last matching cookie in lastDay and the origin it belongs to. A colour row keeps its labelled
 * row in highestDay and the #RRGGBB input in lastDay. The reward state keeps the highest server
 * day seen and the day of the last reward, the pending "kind:id" keys and the seen receipts.
 */
public final class RewardPresentationState {
    public int kind;
    public Object highestDay;
    public Object lastDay;
    public URL origin;
    /** A cookie session's reward state. */
    public RewardPresentationState presentationState;
    public LinkedHashSet<String> pending = new LinkedHashSet<>();
    public LinkedHashSet<String> seenReceipts = new LinkedHashSet<>();

    public RewardPresentationState(int kind) {
        this.kind = kind;
        this.lastDay = new Headers.Builder();
    }

    /** ws and wss URLs are requested as http and https, as the web socket handshake is. */
    public void setUrl(String url) {
        if (url.regionMatches(true, 0, "ws:", 0, 3)) {
            url = "http:" + url.substring(3);
        } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
            url = "https:" + url.substring(4);
        }
        highestDay = HttpUrl.get(url);
    }

    public void setHeader(String name, String value) {
        ((Headers.Builder) lastDay).set(name, value);
    }

    public AccountStore buildRequest() {
        return new AccountStore((HttpUrl) highestDay, "GET", ((Headers.Builder) lastDay).build(), null, new LinkedHashMap());
    }

    /** A cookie session; its owner sets the cookie name, the empty cookie and the origin. */
    public RewardPresentationState() {
    }

    /** Same scheme, host and port as the session's origin. */
    public boolean isSameOrigin(HttpURLConnection connection) {
        URL url = connection.getURL();
        return url.getProtocol().equalsIgnoreCase(origin.getProtocol())
                && url.getHost().equalsIgnoreCase(origin.getHost())
                && (url.getPort() < 0 ? url.getDefaultPort() : url.getPort()) == (origin.getPort() < 0 ? origin.getDefaultPort() : origin.getPort());
    }

    /** A colour row: a label over a #RRGGBB input. */
    public RewardPresentationState(MainActivity activity, String label, String hex) {
        LinearLayout row = androidx.activity.SharedHelpers.newLinearLayout(activity, 1);
        row.addView(activity.createStyledTextView(label, 12, activity.mutedColor, false));
        EditText input = activity.createInput("#RRGGBB");
        input.setSingleLine(true);
        input.setContentDescription(label);
        row.addView(input);
        this.highestDay = row;
        this.lastDay = input;
        input.addTextChangedListener(new app.ui.TextChangeRefresher(this));
        setHexValue(hex);
    }

    /** The input shows a swatch of the colour typed, none while the text is no colour. */
    public void updateSwatch() {
        EditText input = (EditText) lastDay;
        String text = input.getText().toString().trim();
        GradientDrawable swatch = null;
        if (ReaderStyle.isHexColor(text)) {
            int size = Math.round(input.getTextSize());
            swatch = new GradientDrawable();
            swatch.setColor(Color.parseColor(text));
            swatch.setStroke(1, Color.GRAY);
            swatch.setSize(size, size);
        }
        input.setCompoundDrawablesWithIntrinsicBounds(null, null, swatch, null);
    }

    /** False, with the input marked, unless the text is a #RRGGBB colour. */
    public boolean validateHex() {
        EditText input = (EditText) lastDay;
        if (ReaderStyle.isHexColor(input.getText().toString())) {
            return true;
        }
        input.setError("Use a color like #1e293b.");
        input.requestFocus();
        return false;
    }

    public String getHexText() {
        return ((EditText) lastDay).getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
    }

    public void setHexValue(String hex) {
        ((EditText) lastDay).setText(hex == null ? "" : hex);
        ((EditText) lastDay).setError(null);
    }

    /** The reward state saved by toJson; anything unreadable starts empty. */
    public RewardPresentationState(String json) {
        JSONObject state;
        try {
            state = new JSONObject(json == null ? "" : json);
        } catch (Exception e) {
            state = new JSONObject();
        }
        String highest = asString(state.opt("highest_day"));
        String last = asString(state.opt("last_day"));
        this.highestDay = isValidDate(highest) ? highest : "";
        this.lastDay = isValidDate(last) ? last : "";
        JSONArray keys = state.optJSONArray("pending");
        for (int i = 0; keys != null && i < keys.length() && pending.size() < 64; i++) {
            String key = keys.optString(i, "");
            int separator = key.indexOf(':');
            if (separator > 0 && key.equals(buildReceiptKey(key.substring(0, separator), key.substring(separator + 1)))) pending.add(key);
        }
        JSONArray seen = state.optJSONArray("seen_receipts");
        for (int i = 0; seen != null && i < seen.length(); i++) {
            if (isValidId(seen.optString(i, ""))) seenReceipts.add(seen.optString(i, ""));
        }
    }

    public String toJson() {
        try {
            return new JSONObject().put("highest_day", highestDay).put("last_day", lastDay)
                    .put("pending", new JSONArray(pending)).put("seen_receipts", new JSONArray(seenReceipts)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A whole number, or -1 for anything else. */
    public static long asLong(Object value) {
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1L;
    }

    public static String asString(Object value) {
        return value instanceof String ? (String) value : "";
    }

    /** A UTC day written yyyy-MM-dd. */
    public static boolean isValidDate(String day) {
        return day != null && day.matches("[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[12][0-9]|3[01])");
    }

    public static boolean isValidId(String id) {
        return id != null && id.matches("[A-Za-z0-9._:-]{1,128}");
    }

    /** "kind:id" for a lower-case kind and a valid id, else null. */
    public static String buildReceiptKey(String kind, String id) {
        return kind != null && kind.matches("[a-z_]{1,32}") && isValidId(id) ? kind + ":" + id : null;
    }
}
