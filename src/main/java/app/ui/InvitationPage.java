/*
 * Holds one page of invitation records with its paging values. fromJson parses the records one by
 * one, sorts them, and pairs them with limit, offset, next-offset and has-more fields that fall
 * back to defaults when absent.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InvitationPage {
    public final List invitations;
    public final int limit;
    public final int offset;
    public final int nextOffset;
    public final boolean hasMore;

    public InvitationPage(ArrayList list, int limit, int offset, int nextOffset, boolean hasMore) {
        // Stores the caller's list itself, not a copy.
        invitations = list;
        this.limit = limit;
        this.offset = offset;
        this.nextOffset = nextOffset;
        this.hasMore = hasMore;
    }

    public static InvitationPage empty() {
        return new InvitationPage(new ArrayList(), 20, 0, 0, false);
    }

    public static InvitationPage fromJson(JSONObject json) {
        ArrayList invitations = new ArrayList();
        JSONArray records = json.optJSONArray("invitations");
        if (records != null) {
            for (int i = 0; i < records.length(); i++) {
                // optJSONObject yields null for entries that are not objects. Entries for which
                // InviteCode.fromJson returns null are dropped rather than failing the page.
                InviteCode invitation = InviteCode.fromJson(records.optJSONObject(i));
                if (invitation != null) {
                    invitations.add(invitation);
                }
            }
        }
        // Sorting runs after filtering, so the final order comes from RecordComparator, not from
        // the response.
        Collections.sort(invitations, new RecordComparator());
        // next_offset defaults to the number of records kept, so five parsed records with no
        // next_offset give 5. A missing array gives an empty page with the same defaults as
        // empty().
        return new InvitationPage(
                invitations,
                json.optInt("limit", 20),
                json.optInt("offset", 0),
                json.optInt("next_offset", invitations.size()),
                json.optBoolean("has_more", false));
    }
}
