// Stands in for okhttp3.ResponseBody (renamed): a() length, c() media type, i() the source.
package v4;

import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public final class v_2 {
    public final ResponseBody body;

    public v_2(ResponseBody body) {
        this.body = body;
    }

    public long a() {
        return body.contentLength();
    }

    public Media c() {
        MediaType type = body.contentType();
        return type == null ? null : new Media(type.type(), type.subtype());
    }

    public Source i() {
        return new Source(body);
    }

    /** okhttp3.MediaType: b type, c subtype. */
    public static final class Media {
        public final String b;
        public final String c;

        Media(String b, String c) {
            this.b = b;
            this.c = c;
        }
    }

    /** okio.BufferedSource: s() reads it as a stream. */
    public static final class Source {
        public final ResponseBody body;

        Source(ResponseBody body) {
            this.body = body;
        }

        public InputStream s() {
            return body.byteStream();
        }
    }
}
