package z0;

// Stands in for GMS GoogleApi.Settings (renamed by the app build): c is the default settings.
public final class h_2 {

    public static final h_2 c = new h_2();

}
