/*
 * Runnable for four unrelated follow-ups, chosen by kind and sharing one activity slot, one object
 * slot, one int and one flag. Kind 0 loads a page of group history and hands the result or the
 * error to a UI runnable. Kind 1 applies a join request decision. Kind 2 forwards an item result
 * to the discussion activity. The last kind applies loaded agent rows, but only if its load
 * generation is still current.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import app.agent.ui.Entitlements;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;
import art.lazying.echomind.agent.AgentActivity;

import java.util.ArrayList;
import java.util.List;

public final class UiTask2 implements Runnable {
    private final    Activity activity;
    private final Object value2;
    private final    int value1;
    private final    boolean flag;
    /** Selects which action this runnable performs. */
    private final int kind;

    /**
     * Generic constructor. The activity must match the kind, since run casts it to the class that
     * kind expects.
     */
    public UiTask2(Activity a, Object value, int number, boolean enabled, int kind) {
                this.kind = kind;this.activity=a; this.value2=value; value1=number; flag=enabled;     }
    /**
     * Kind 1. The approval goes into flag and the unread count into value1.
     */
    public UiTask2(MainActivity a, GroupSummary group, boolean approved, int unreadCount) {
                this.kind = 1;this.activity=a; this.value2=group; flag=approved;    value1=unreadCount;    }

    /**
     * Kind 3. value1 holds the load generation to check against.
     */
    public UiTask2(AgentActivity a, int drillDown, androidx.activity.result.d_2 rows, boolean appendOnly) {
        this.kind = 3;

        this.activity=a;
        value1=drillDown;
        this.value2=rows;
        flag=appendOnly;

    }

    @Override
    public void run() {
        final UiTask2 self = this;
        switch (this.kind) {
            case 0: {
                final MainActivity a = (MainActivity)self.activity;
                final String groupId = (String)self.value2;
                final boolean reset = self.flag;
                try {
                    // value1 is the page argument. This call blocks, and its result reaches the UI
                    // only through runOnUiThread.
                    NotificationPage page = a.groupStore.loadGroupMessages(self.value1, groupId);
                    a.runOnUiThread(new BackgroundTask3(a, groupId, reset, page, 3));
                } catch (Exception error) {
                    Log.w("EchoMindNative", "Native group history load failed", error);
                    a.runOnUiThread(new ErrorStatusRunnable(a, groupId, error, 0));
                }
                break;
            }
            case 1: {
                final MainActivity a = (MainActivity)self.activity;
                final GroupSummary group = (GroupSummary)self.value2;
                a.upsertAccount(group);
                Toast.makeText(a, self.flag ? "Request approved." : "Request rejected.",Toast.LENGTH_SHORT).show();
                a.groupsLoaded = true;
                // The groups tab is redrawn only if it is the current screen.
                if (a.screenMode == 5) a.showTab(5);
                // A positive count reopens the pending request list for this group.
                if (self.value1 > 0) a.showPendingRequests(group);
                break;
            }
            case 2: {
                final OnlyIdeasDiscussionActivity a = (OnlyIdeasDiscussionActivity)self.activity;
                a.handleItemResult((BriefParser)self.value2, self.value1, self.flag, 0);
                break;
            }
            default: {
                final AgentActivity x0=(AgentActivity)self.activity;
                final androidx.activity.result.d_2 rows=(androidx.activity.result.d_2)self.value2;
                final ArrayList target=x0.chatOptions;
                // Results from an outdated load are ignored.
                if(x0.closed||self.value1!=x0.loadGeneration)break;
                x0.setLoading(false);
                x0.sessionState=(Entitlements)rows.target;
                x0.agentSettings=(AgentSettings)rows.source;
                // The list is cleared and refilled in place, so code holding chatOptions sees the
                // new rows.
                target.clear();
                target.addAll((List)rows.data);
                x0.renderItems();
                // The flag is passed through as the append-only marker.
                x0.onItemsLoaded(self.flag);
                break;
            }
        }
    }

}
