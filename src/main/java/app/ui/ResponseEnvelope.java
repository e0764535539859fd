/*
 * Immutable holder for a response's status code, message and JSON body, stored exactly as given,
 * nulls included.
 */
package app.ui;

import org.json.JSONObject;

public final class ResponseEnvelope {

    public final int status;

    public final String message;

    public final JSONObject body;

    public ResponseEnvelope(int status, String message, JSONObject body) {
        this.status = status;
        this.message = message;
        this.body = body;
    }
}
