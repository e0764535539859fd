package client;

import okhttp3.MediaType;

// Stands in for okhttp's MediaType (renamed by the app build); holds the parsed okhttp value.
public final class ContentType {

    public final MediaType mediaType;

    public ContentType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return mediaType.toString();
    }

}
