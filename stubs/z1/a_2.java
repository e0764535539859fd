package z1;

import android.os.StrictMode;

// Stands in for Firebase's CustomThreadFactory (renamed by the app build): c the thread priority,
// d the StrictMode policy of its threads (null keeps the thread's own).
public final class a_2 {

    public final int c;
    public final StrictMode.ThreadPolicy d;

    public a_2(int c, StrictMode.ThreadPolicy d) {
        this.c = c;
        this.d = d;
    }

}
