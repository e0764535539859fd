package com.google.android.gms.internal.play_billing;

import java.util.Locale;

/**
 * An app holder kept under this package name (not Play Billing): a button-row layout (a width,
 * b height, c left offsets, d top offsets) or a group profile (c group, a member count, b the
 * viewer's user id, d the viewer's status guest/pending/rejected/member, e the viewer's role).
 */
public final class u1_2 {
    public final int a;
    public final int b;
    public final Object c;
    public final Object d;
    public final Object e;

    public u1_2(int a, int b, Object c, Object d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = null;
    }

    public u1_2(Object group, int memberCount, int userId, String status, String role) {
        this.c = group;
        this.a = memberCount;
        this.b = userId;
        this.d = b(status);
        this.e = role == null ? "" : role.trim();
    }

    /** Whether the viewer is a member of the group. */
    public final boolean a() {
        return "member".equals(d);
    }

    /** A join status as compared by callers: trimmed and lower case, "" for null. */
    public static String b(String status) {
        return status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
    }
}
