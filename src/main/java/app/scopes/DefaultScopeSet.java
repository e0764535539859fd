/*
 * A singleton ScopeSet whose equals and hashCode depend on no instance state. equals rejects
 * anything that is not a DefaultScopeSet and otherwise compares only constant null pairs. hashCode
 * hashes a fixed array, so every instance returns the same value.
 */
package app.scopes;

import api.ScopeSet;
import app.common.Preconditions;

import java.util.Arrays;

public final class DefaultScopeSet implements ScopeSet {

    /**
     * Created once in the static initializer below.
     */
    public static final DefaultScopeSet INSTANCE;

    static {
        INSTANCE = new DefaultScopeSet();
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof DefaultScopeSet)) return false;
        // every option of this set is unset, so only constant values are compared
        return Preconditions.equal(null, null)
            && Preconditions.equal(null, null)
            && Preconditions.equal(null, null)
            && Preconditions.equal(null, null)
            && Preconditions.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // The nine slots hold Boolean.FALSE at indexes 0, 1, 3 and 4 and null elsewhere.
        Object values[] = new Object[9];
        Boolean unset = Boolean.FALSE;
        values[0] = unset;
        values[1] = unset;
        values[2] = null;
        values[3] = unset;
        values[4] = unset;
        values[5] = null;
        values[6] = null;
        values[7] = null;
        values[8] = null;

        // Arrays.hashCode folds the entries as 31*h plus each element's hash, counting null as 0
        // and Boolean.FALSE as 1237, so the result is the same constant on every call.
        int h = Arrays.hashCode(values);
        return h;
    }
}
