// Stands in for okhttp3.Headers (renamed): name/value pairs as t3.c.
package v4;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Headers;

public final class k_2 implements Iterable<t3.c> {
    public final Headers c;

    public k_2(Headers c) {
        this.c = c;
    }

    public int size() {
        return c.size();
    }

    @Override
    public Iterator<t3.c> iterator() {
        ArrayList<t3.c> pairs = new ArrayList<>();
        for (int i = 0; i < c.size(); i++) {
            pairs.add(new t3.c(c.name(i), c.value(i)));
        }
        return pairs.iterator();
    }

    public Headers.Builder e() {
        return c.newBuilder();
    }
}
