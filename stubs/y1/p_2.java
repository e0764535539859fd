package y1;

// Stands in for Firebase's Qualified (renamed by the app build): the key of a component's type.
public final class p_2 {

    public final Class type;

    private p_2(Class type) {
        this.type = type;
    }

    public static p_2 a(Class type) {
        return new p_2(type);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof p_2 && ((p_2) other).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }

}
