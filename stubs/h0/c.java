package h0;

// Stands in for datatransport's Encoding (renamed by the app build): the name of a payload format.
public final class c {

    public final String a;

    public c(String a) {
        if (a == null) {
            throw new NullPointerException("name is null");
        }
        this.a = a;
    }

}
