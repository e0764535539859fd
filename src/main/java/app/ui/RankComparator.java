/*
 * Orders products by a rank looked up in two steps: productId maps to a key through keysByName,
 * and that key maps to an Integer rank in ranks, with 99 used when the key has no rank.
 */
package app.ui;

import java.util.Comparator;
import java.util.HashMap;

public final class RankComparator implements Comparator
{
    public final HashMap ranks;

    public final HashMap keysByName;

    public RankComparator(final HashMap ranks1, final HashMap keysByName1)
    {
        super();
        this.ranks = ranks1;
        this.keysByName = keysByName1;
    }

    @Override
    public final int compare(final Object first, final Object second)
    {
        // Example: ranks {a:1} and keysByName {p1:a} put p1 at rank 1 before any unmapped product
        // at 99. Two unranked products compare equal, and a stored rank above 99 sorts after
        // unranked ones.
        final g0.k_2 left = (g0.k_2)first;
        final g0.k_2 right = (g0.k_2)second;
        // Entries without a known rank sort last
        return Integer.compare(
            this.ranks.containsKey(this.keysByName.get(left.productId)) ? (Integer)this.ranks.get(this.keysByName.get(left.productId)) : 99,
            this.ranks.containsKey(this.keysByName.get(right.productId)) ? (Integer)this.ranks.get(this.keysByName.get(right.productId)) : 99
        );
    }
}
