/*
 * Comparator over InviteCode objects that gives each code a rank and breaks ties between equal
 * ranks by creation time.
 */
package app.ui;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
    // Unused active codes first, then other active codes, then inactive ones; newest first within a group.
    @Override
    public final int compare(Object obj, Object obj2) {
        InviteCode left = (InviteCode) obj;
        InviteCode right = (InviteCode) obj2;
        int leftRank;
        int rightRank;
        // Example: an active code used twice ranks 1, so it follows an active unused code (rank 0)
        // whatever their dates.
        if (left.active && left.usedCount == 0) {
            leftRank = 0;
        } else {
            leftRank = left.active ? 1 : 2;
        }
        if (right.active && right.usedCount == 0) {
            rightRank = 0;
        } else {
            rightRank = (right.active ? 1 : 2);
        }
        if (leftRank != rightRank) {
            return Integer.compare(leftRank, rightRank);
        }
        // Calling compareTo on right reverses createdAt's natural order, so the larger value comes
        // first.
        return right.createdAt.compareTo(left.createdAt);
    }
}
