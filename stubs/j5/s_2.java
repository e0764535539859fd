package j5;

import okio.BufferedSource;

// Stands in for okio.BufferedSource (renamed by the app build).
public final class s_2 {

    public final BufferedSource c;

    public s_2(BufferedSource c) {
        this.c = c;
    }

}
