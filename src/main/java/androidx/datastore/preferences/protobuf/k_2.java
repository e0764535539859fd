package androidx.datastore.preferences.protobuf;

import java.util.ArrayList;

/**
 * Who used an invitation: its code, the uses so far (a), the limit (b, 0 = unlimited), the uses
 * left (c, -1 = unlimited) and one entry per use (d).
 */
public final class k_2 {
    public final String code;
    public final int a;
    public final int b;
    public final int c;
    public final ArrayList d;

    public k_2(String code, int usedCount, int maxUses, int remaining, ArrayList uses) {
        this.code = code;
        this.a = usedCount;
        this.b = maxUses;
        this.c = remaining;
        this.d = uses;
    }
}
