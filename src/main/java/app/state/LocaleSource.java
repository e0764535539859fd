package app.state;

/**
 * Switch tables: each maps a stored value to the case number the switch reading it tests.
 */
public final class LocaleSource {

    /** Presence states 0..6 are their own cases. */
    public static int lookup(int state) {
        return state;
    }

    public static final class IconIndex {

        /** Label keys start at 1 (L38 "Add attachment" is case 37). */
        public static int resolve(int key) {
            return key - 1;
        }

        /** Icon types start at 1 (home), shapes at 0. */
        public static int switchIndex(int type) {
            return type - 1;
        }
    }
}
