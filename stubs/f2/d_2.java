package f2;

import java.util.Map;

import serialization.ObjectEncoder;

// Stands in for Firebase encoders' JSON configuration (renamed by the app build): a the object
// encoders, b the value encoders, c the fallback, d whether null values are left out.
public final class d_2 {

    public final Map a;
    public final Map b;
    public final ObjectEncoder c;
    public final boolean d;

    public d_2(Map a, Map b, ObjectEncoder c, boolean d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

}
