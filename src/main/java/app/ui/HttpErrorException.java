/*
 * An HTTP failure carrying the status code and the raw response body; the exception message never
 * includes the body text.
 */
package app.ui;

import org.json.JSONObject;

public final class HttpErrorException extends Exception {

	public final int code;
	public final String body;

	public HttpErrorException(int code, String body) {
		super("HTTP " + code + (body != null && !body.trim().isEmpty() ? ": response body hidden" : ""));
		this.code = code;
		this.body = body == null ? "" : body;
	}

	/**
	 * Prefers a non-blank error field, then a non-blank message field. A null body was stored as
	 * empty, which fails JSON parsing and yields the fallback.
	 */
	public final String errorMessage(String fallback) {
	    try {
	        JSONObject payload = new JSONObject(body);
	        String error = payload.optString("error", "");
	        if (!error.trim().isEmpty()) return error;
	        String message = payload.optString("message", "");
	        if (!message.trim().isEmpty()) return message;
	    } catch (Exception ignored) {
	        // Ignore invalid or empty error bodies and keep the fallback.
	    }
	    return fallback;
	}

}
