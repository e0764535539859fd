package httputil;

import client.ContentType;

import okhttp3.MediaType;

// Stands in for okhttp's MediaType.get (renamed by the app build); hands on to okhttp.
public final class ContentTypes {

    /** Throws IllegalArgumentException when the value is not a media type. */
    public static ContentType parse(String value) {
        return new ContentType(MediaType.get(value));
    }

}
