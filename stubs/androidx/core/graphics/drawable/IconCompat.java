package androidx.core.graphics.drawable;

// Stands in for androidx.core's IconCompat: its type (1 a bitmap) and b the bitmap.
public final class IconCompat {

    public final int type;
    public Object b;

    public IconCompat(int type) {
        this.type = type;
    }

}
