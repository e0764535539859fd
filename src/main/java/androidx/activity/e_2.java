/*
 * Saves the activity-result registry of m_2 into a new Bundle under fixed keys. It stores the
 * registered request codes, their keys, the launched keys, and a clone of the pending results, so
 * the saved copy does not change when the registry changes later.
 */
package androidx.activity;

import android.os.Bundle;

import java.util.ArrayList;

import state.StateProvider;

public final class e_2 implements StateProvider {
    public final m_2 a;

    public e_2(m_2 a) {
        this.a = a;
    }

    @Override // state.StateProvider
    public final Bundle saveState() {
        Bundle bundle = new Bundle();
        androidx.activity.result.g_2 registry = this.a.k;
        // Codes and keys are read one after the other from the same map b, so index i of one list
        // pairs with index i of the other.
        bundle.putIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS", new ArrayList<>(registry.b.values()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS", new ArrayList<>(registry.b.keySet()));
        bundle.putStringArrayList("KEY_COMPONENT_ACTIVITY_LAUNCHED_KEYS", new ArrayList<>(registry.d));
        bundle.putBundle("KEY_COMPONENT_ACTIVITY_PENDING_RESULT", (Bundle) registry.g.clone());
        return bundle;
    }
}
