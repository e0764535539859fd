/*
 * Parses and holds one group member's identity, role and online flag. Null names become empty text
 * and a blank role becomes member. displayName derives a label from these fields.
 */
package app.ui;

import org.json.JSONObject;

public final class MemberProfile {
        public final int userId;
        public final String username;
        public final String alias;
        public final String role;
        public final boolean online;

        public MemberProfile(int id, String name, String nick, String userRole, boolean active) {
            this.userId = id;
            this.username = name == null ? "" : name.trim();
            this.alias = nick == null ? "" : nick.trim();
            this.role = userRole == null || userRole.trim().isEmpty() ? "member" : userRole.trim();
            this.online = active;
        }

        public static MemberProfile fromJson(JSONObject object) {
            return new MemberProfile(
                    object.optInt("user_id", object.optInt("id", 0)),
                    object.optString("username", object.optString("name", "")),
                    object.optString("alias", ""),
                    object.optString("role", "member"),
                    object.optBoolean("online", false));
        }

        /**
         * Returns the first non-blank of alias and username. Otherwise it returns user-<id> when
         * the id is positive (id 42 gives user-42), and member as the last resort.
         */
        public final String displayName() {
            if (!alias.trim().isEmpty()) {
                return alias.trim();
            }
            if (!this.username.trim().isEmpty()) {
                return this.username.trim();
            }
            if (this.userId > 0) {
                return "user-" + this.userId;
            }
            return "member";
        }
    }
