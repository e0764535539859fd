/*
 * Supplies the orderings for three kinds of list, chosen by mode. Mode 0 orders friend threads and
 * mode 1 orders groups, both using the activity's pin state and names. Any other mode orders chat
 * references using a set of pinned ids. Each ordering puts pinned entries first, then compares
 * through MainActivity.compareTimestamps, and ends with a case-insensitive name comparison.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import java.util.Comparator;
import java.util.HashSet;

public final class ItemComparator implements Comparator {
    public final int mode;
    public final Object context;

    public ItemComparator(MainActivity activity, int mode) {
        this.mode = mode;
        this.context = activity;
    }

    /**
     * Always mode 2. The activity argument is not kept, and only the set of pinned ids is stored.
     */
    public ItemComparator(MainActivity activity, HashSet hashSet) {
        this.mode = 2;
        this.context = hashSet;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0:
                return compareThread((MainActivity) this.context, ((SenderInfo) o1), ((SenderInfo) o2));
            case 1:
                return compareGroup((MainActivity) this.context, ((GroupSummary) o1), ((GroupSummary) o2));
            default:
                return compareIds(((HashSet) this.context), ((ChatRef) o1), ((ChatRef) o2));
        }
    }

    /**
     * Assistant threads come before all others, even before pinned ones.
     */
    private static int compareThread(MainActivity activity, SenderInfo a, SenderInfo b) {
        boolean isAssistantA = a.isAssistant;
        boolean isAssistantB = b.isAssistant;
        if (isAssistantA != isAssistantB) {
            return isAssistantA ? -1 : 1;
        }
        boolean isPinnedA = activity.isPinnedId(a.id);
        boolean isPinnedB = activity.isPinnedId(b.id);
        if (isPinnedA != isPinnedB) {
            return isPinnedA ? -1 : 1;
        }
        // The values pickDisplayName returns are compared through compareTimestamps. A non-zero
        // result decides the order.
        int cmpName = MainActivity.compareTimestamps(activity.pickDisplayName(a), activity.pickDisplayName(b));
        if (cmpName != 0) {
            return cmpName;
        }
        int countA = a.count;
        int countB = b.count;
        if (countA != countB) {
            // The arguments are reversed, so a count of 5 sorts before 2.
            return Integer.compare(countB, countA);
        }
        return activity.getFriendDisplayName(a).compareToIgnoreCase(activity.getFriendDisplayName(b));
    }

    private static int compareGroup(MainActivity activity, GroupSummary a, GroupSummary b) {
        boolean isPinnedA = activity.isPinnedGroup(a.id);
        boolean isPinnedB = activity.isPinnedGroup(b.id);
        if (isPinnedA != isPinnedB) {
            return isPinnedA ? -1 : 1;
        }
        int cmp = MainActivity.compareTimestamps(activity.chooseShortestName(a), activity.chooseShortestName(b));
        if (cmp != 0) {
            return cmp;
        }
        if (a.unreadCount != b.unreadCount) {
            // As with threads, the higher unread count comes first.
            return Integer.compare(b.unreadCount, a.unreadCount);
        }
        return a.name.compareToIgnoreCase(b.name);
    }

    /**
     * An id found in the set sorts first. After that come updatedAt, compared through
     * compareTimestamps, and then the title ignoring case.
     */
    private static int compareIds(HashSet ids, ChatRef a, ChatRef b) {
        boolean isPinnedA = ids.contains(a.id);
        boolean isPinnedB = ids.contains(b.id);
        if (isPinnedA != isPinnedB) {
            return isPinnedA ? -1 : 1;
        }
        int cmp = MainActivity.compareTimestamps(a.updatedAt, b.updatedAt);
        if (cmp != 0) {
            return cmp;
        }
        return a.title.compareToIgnoreCase(b.title);
    }
}
