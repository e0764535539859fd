package z4;

import java.io.IOException;

// Stands in for okhttp's ExchangeFinder (renamed by the app build): c counts a failure by kind.
public final class d_2 {

    public int refusedStreams;
    public int connectionShutdowns;
    public int otherFailures;

    public synchronized void c(IOException e) {
        if (e instanceof c5.e0_2 && ((c5.e0_2) e).c == 8) {
            refusedStreams++;
        } else if (e instanceof c5.a_2) {
            connectionShutdowns++;
        } else {
            otherFailures++;
        }
    }

}
