package httputil;

import app.ui.AccountStore;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Request;

// Stands in for okhttp3.Request (folded into AccountStore kind 7 by the app build): the real request
// with the same url, method and headers, for the real client to send.
public final class Requests {

    /** The real request of an AccountStore kind 7 (url, method, headers). */
    public static Request toOkHttp(AccountStore request) {
        return new Request.Builder()
                .url((HttpUrl) request.first)
                .headers((Headers) request.third)
                .method((String) request.second, null)
                .build();
    }

}
