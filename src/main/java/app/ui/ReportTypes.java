/*
 * Fixed vocabularies of report target types and report reasons, held as unmodifiable sets, plus a
 * trimmed string comparison.
 */
package app.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ReportTypes {
    public static final Set TARGET_TYPES = Collections.unmodifiableSet(new HashSet(
            Arrays.asList(new String[]{"post", "comment", "user", "dm_message", "group_message", "ai_message"})));
    public static final Set REPORT_REASONS = Collections.unmodifiableSet(new HashSet(
            Arrays.asList(new String[]{"spam", "harassment", "hate", "sexual", "violence", "misinformation",
                    "privacy", "other"})));

    /**
     * left must be non-null, while a null right counts as empty. A blank left never matches: " a "
     * and "a" give true, but "" and "" give false.
     */
    public static boolean equalsTrimmed(String left, String right) {
        String normalizedLeft = left.trim();
        String normalizedRight = right == null ? "" : right.trim();
        return !normalizedLeft.isEmpty() && normalizedLeft.equals(normalizedRight);
    }
}
