/*
 * Action that, when invoked, asks the held m_2 to report itself fully drawn and then returns null.
 */
package androidx.activity;

import functions.Action;

public final class d_2 implements Action {
    public final m_2 c;

    public d_2(m_2 c) {
        this.c = c;
    }

    @Override // functions.Action
    public final Object invoke() {
        this.c.reportFullyDrawn();
        return null;
    }
}
