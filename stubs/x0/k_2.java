package x0;

// Stands in for GMS Api (renamed by the app build): a client API, known by its name.
public final class k_2 {

    public final String name;

    public k_2(String name) {
        this.name = name;
    }

}
