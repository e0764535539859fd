/*
 * Response body whose length and buffered source are fixed at construction and returned as given.
 * contentType parses the stored url string as a content type. It returns null when that string is
 * null or when parsing throws IllegalArgumentException, so a malformed value yields no type
 * instead of an error.
 */
package app.net;

import client.ContentType;
import client.HttpBody;

import httputil.ContentTypes;

import stream.BufferedDataSource;
import stream.DataSource;

public final class ResponseBodyImpl extends HttpBody {

    public final long contentLength;
    public final BufferedDataSource source;
    public final String url;

    public ResponseBodyImpl(String url, long contentLength, BufferedDataSource source) {
        this.url = url;
        this.contentLength = contentLength;
        this.source = source;
    }

    @Override
    public final ContentType contentType() {
        String str = this.url;
        if (str == null) {
            return null;
        }
        try {
            return ContentTypes.parse(str);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public final long contentLength() {
        return this.contentLength;
    }

    @Override
    public final DataSource source() {
        return this.source;
    }
}
