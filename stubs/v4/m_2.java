// Stands in for okhttp3.HttpUrl (renamed).
package v4;

import okhttp3.HttpUrl;

public final class m_2 {
    public final HttpUrl c;

    public m_2(HttpUrl c) {
        this.c = c;
    }

    @Override
    public String toString() {
        return c.toString();
    }
}
