package h0;

// Stands in for datatransport's Event (renamed by the app build): the payload an app sends (a).
public final class a_2 {

    public final Object a;

    public a_2(Object a) {
        this.a = a;
    }

}
