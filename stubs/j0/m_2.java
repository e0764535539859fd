package j0;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

// Stands in for datatransport's LogResponse (renamed by the app build): a the wait in ms before the
// next request.
public final class m_2 {

    public final long a;

    private m_2(long a) {
        this.a = a;
    }

    public static m_2 a(Reader reader) throws IOException {
        JsonReader json = new JsonReader(reader);
        json.beginObject();
        while (json.hasNext()) {
            if (json.nextName().equals("nextRequestWaitMillis")) {
                return new m_2(json.nextLong());
            }
            json.skipValue();
        }
        throw new IOException("Response is missing nextRequestWaitMillis");
    }

}
