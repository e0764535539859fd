/*
 * Holds a user's numeric id and name, builds a cache key from whichever of them is set, and offers
 * a query-string parameter lookup.
 */
package app.ui;

import java.net.URLDecoder;
import java.util.Locale;

public final class UserIdentity {
    public final int userId;
    public final String username;

    public UserIdentity(int id, int type, String name) {
        // Type 1 clamps negative ids to 0, passes name through nullToEmpty and strips one leading
        // @, so "@@bob" becomes "@bob". Any other type keeps id as given and trims name, which
        // must not be null.
        switch (type) {
            case 1:
                this.userId = Math.max(0, id);
                this.username = EchoMindRepository2.nullToEmpty(name).replaceFirst("^@", "");
                return;
            default:
                this.userId = id;
                this.username = name.trim();
                return;
        }
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the first parameter whose decoded name equals key, and key must be non-null. A
     * matching name with no = gives "", as do a missing key and an empty query. Values are
     * URL-decoded, so + becomes a space; on a malformed escape the raw text is returned.
     */
    public static String getQueryParam(String query, String key) {
        if (query != null && !query.isEmpty()) {
            String[] params = query.split("&");

            for(String param : params) {
                String[] pair = param.split("=", 2);
                String name = pair[0] == null ? "" : pair[0];

                String decodedName;
                try {
                    decodedName = URLDecoder.decode(name, "UTF-8");
                } catch (Exception ignored) {
                    decodedName = pair[0] == null ? "" : pair[0];
                }

                if (key.equals(decodedName)) {
                    if (pair.length <= 1) {
                        return "";
                    }

                    String value = pair[1] == null ? "" : pair[1];

                    try {
                        String decoded = URLDecoder.decode(value, "UTF-8");
                        return  decoded;
                    } catch (Exception ignored) {
                        String ret = pair[1] == null ? "" : pair[1];
                        return  ret;
                    }
                }
            }

            return "";
        } else {
            return "";
        }
    }

    public static UserIdentity create(int id, String username) {
        username = trimOrEmpty(username);
        // Blank or null names give null. The id is kept even when negative, since type 0 does no
        // clamping.
        return username.isEmpty() ? null : new UserIdentity(id, 0,username);
    }

    public String cacheKey() {
        // A positive id wins. Otherwise the name is lower-cased with Locale.ROOT so casing does
        // not depend on the device locale. Example: id 0 with name "Bob" gives "username-bob".
        return this.userId > 0 ? "id-" + this.userId : "username-" + this.username.toLowerCase(Locale.ROOT);
    }

    public boolean hasIdentity() {
        return this.userId > 0 || !this.username.isEmpty();
    }
}
