package j5;

import okio.BufferedSink;

// Stands in for okio.BufferedSink (renamed by the app build).
public final class r_2 {

    public final BufferedSink c;

    public r_2(BufferedSink c) {
        this.c = c;
    }

}
