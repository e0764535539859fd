package client;

import stream.DataSource;

// Stands in for okhttp's ResponseBody (renamed by the app build).
public abstract class HttpBody {

    public abstract ContentType contentType();

    public abstract long contentLength();

    public abstract DataSource source();

}
