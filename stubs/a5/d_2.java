package a5;

import java.io.IOException;

// Stands in for okhttp's ExchangeCodec (renamed by the app build): g its connection, e reads the
// response headers (null when more are expected).
public interface d_2 {

    z4.l g();

    v4.s_2 e(boolean expectContinue) throws IOException;

}
