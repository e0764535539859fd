package z0;

// Stands in for GMS Api.ApiOptions.NoOptions (renamed by the app build): a is the one instance.
public final class b_2 implements api.ScopeSet {

    public static final b_2 a = new b_2();

}
