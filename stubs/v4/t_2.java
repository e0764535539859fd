// Stands in for okhttp3.Response (renamed): f the status code, i the body (null when none).
package v4;

import java.io.Closeable;

import okhttp3.Response;

public final class t_2 implements Closeable {
    public final Response response;
    public final int f;
    public final v_2 i;

    public t_2(Response response) {
        this.response = response;
        this.f = response.code();
        this.i = response.body() == null ? null : new v_2(response.body());
    }

    @Override
    public void close() {
        response.close();
    }
}
