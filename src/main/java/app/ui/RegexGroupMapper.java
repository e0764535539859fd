/*
 * Matches a whole string against a pattern and maps keys to capturing groups by position.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexGroupMapper {
    public final String source;
    public final Pattern pattern;
    public final ArrayList groupKeys;

    public RegexGroupMapper(String str, Pattern pattern, ArrayList arrayList) {
        this.source = str;
        this.pattern = pattern;
        this.groupKeys = arrayList;
    }

    /**
     * Null input is matched as an empty string. A failed full match returns null, not an empty
     * map.
     */
    public final HashMap mapGroups(String str) {
        if (str == null) {
            str = "";
        }
        Matcher matcher = this.pattern.matcher(str);
        if (!matcher.matches()) {
            return null;
        }
        HashMap hashMap = new HashMap();
        int i = 0;
        while (true) {
            ArrayList arrayList = this.groupKeys;
            if (i >= arrayList.size()) {
                return hashMap;
            }
            // The key at position i takes group i + 1, and for a repeated key the first group
            // wins: keys [7, 7] with groups "a" and "b" map 7 to "a". Groups that did not take
            // part in the match are stored as null values.
            Integer num = (Integer) arrayList.get(i);
            if (!hashMap.containsKey(num)) {
                hashMap.put(num, matcher.group(i + 1));
            }
            i++;
        }
    }
}
