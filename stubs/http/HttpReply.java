// Stands in for okhttp3.Response (renamed) as far as the socket listener reads it.
package http;

import okhttp3.Response;

public final class HttpReply {
    public final int code;
    public final String message;

    public HttpReply(Response response) {
        this.code = response.code();
        this.message = response.message();
    }
}
