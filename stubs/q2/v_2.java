package q2;

// Stands in for a builder the app build shares between roles: four slots its users fill and read.
public final class v_2 {

    public Object c;
    public Object d;
    public Object e;
    public Object f;

}
