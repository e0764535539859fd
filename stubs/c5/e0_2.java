package c5;

import java.io.IOException;

// Stands in for okhttp's StreamResetException (renamed by the app build): c the HTTP/2 error code.
public final class e0_2 extends IOException {

    public final int c;

    public e0_2(int c) {
        super("stream was reset: " + c);
        this.c = c;
    }

}
