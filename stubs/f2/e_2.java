package f2;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import serialization.ObjectEncoder;

// Stands in for Firebase encoders' JSON encoder context (renamed by the app build): f writes a
// request's JSON to b, h ends the document.
public final class e_2 {

    public final Writer b;

    public e_2(Writer b, Map objectEncoders, Map valueEncoders, ObjectEncoder fallback, boolean ignoreNulls) {
        this.b = b;
    }

    public e_2 f(j0.i_2 request) throws IOException {
        b.write(request.json.toString());
        return this;
    }

    public void h() throws IOException {
        b.flush();
    }

}
