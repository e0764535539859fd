/*
 * Predicate over JSON objects, chosen by kind. Kinds 0 to 2 all match when the value's request_id
 * equals the target's. Any other kind treats the target as a RequestsPanel and matches a user
 * whose username its composer text does not mention, as judged by mentionsUser.
 */
package app.agent.ui;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class RequestMatcher implements Predicate {
    public final Object target;
    public final int kind;

    public RequestMatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object value) {
        switch (kind) {
            case 0:
                return ((JSONObject) this.target).optString("request_id").equals(((JSONObject) value).optString("request_id"));
            case 1:
                return ((JSONObject) this.target).optString("request_id").equals(((JSONObject) value).optString("request_id"));
            case 2:
                return ((JSONObject) this.target).optString("request_id").equals(((JSONObject) value).optString("request_id"));
            default:
                return !RequestsPanel.mentionsUser(((RequestsPanel) this.target).composer.getText().toString(), ((JSONObject) value).optString("username"));
        }
    }
}
