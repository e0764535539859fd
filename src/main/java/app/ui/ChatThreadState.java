/*
 * Holder of nine final thread fields that two constructors fill with different types. One stores
 * typed objects and lists, and the other stores only strings and two flags. A reader must know
 * which constructor built an instance before casting the Object fields.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class ChatThreadState {
    public final Object header;
    public final Object body;
    public final Object footer;
    public final Object participants;
    public final Object attachments;
    public final boolean pinned;
    public final boolean muted;
    public final Object reactions;
    public final String threadId;

    public ChatThreadState(UserHandle userHandle, GridCell gridCell, ViewerState recordingSettings, List list, List list2, boolean z, boolean z2, ArrayList arrayList, String str) {
        this.header = userHandle;
        this.body = gridCell;
        this.footer = recordingSettings;
        // A null list becomes a new empty ArrayList here, so participants and attachments are
        // non-null after this constructor. Reactions is stored as given and may be null.
        this.participants = list == null ? new ArrayList() : list;
        this.attachments = list2 == null ? new ArrayList() : list2;
        this.pinned = z;
        this.muted = z2;
        this.reactions = arrayList;
        this.threadId = EchoMindRepository2.nullToEmpty(str);
    }

    public ChatThreadState(String str, String str2, String str3, String str4, String str5, String str6, String str7, boolean z, boolean z2) {
        // This constructor does no null handling: every value, threadId included, is stored
        // exactly as passed.
        this.threadId = str;
        this.header = str2;
        this.body = str3;
        this.footer = str4;
        this.participants = str5;
        this.attachments = str6;
        this.reactions = str7;
        this.pinned = z;
        this.muted = z2;
    }
}
