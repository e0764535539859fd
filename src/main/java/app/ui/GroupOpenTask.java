/*
 * A Runnable with two roles chosen by constructor. Mode 1 loads a group profile by the link's
 * group id and hands the result to the UI thread in a MainActivityTask3. If loading throws, it
 * logs the error and posts a mode 0 instance instead, and that instance reports the group as
 * unavailable. Both modes carry the generation and session id captured when the open began, so a
 * later screen change or sign-in can discard the result.
 */
package app.ui;

import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class GroupOpenTask implements Runnable {
    public final MainActivity activity;
    public final int generation;
    public final String expectedKey;
    public final DeepLink link;
    public final boolean showToast;
    public final int mode;

    /**
     * Sets mode 0, the unavailable-group report, which is meant for the UI thread.
     */
    public GroupOpenTask(MainActivity activity, int generation, String expectedKey,
                         DeepLink link, boolean showToast) {
        mode = 0;
        this.activity = activity;
        this.generation = generation;
        this.expectedKey = expectedKey;
        this.link = link;
        this.showToast = showToast;
    }

    /**
     * Sets mode 1, the loader; the argument order differs from the mode 0 constructor, and that
     * order alone selects the mode.
     */
    public GroupOpenTask(MainActivity activity, DeepLink link, int generation,
                         String expectedKey, boolean showToast) {
        mode = 1;
        this.activity = activity;
        this.link = link;
        this.generation = generation;
        this.expectedKey = expectedKey;
        this.showToast = showToast;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
            MainActivity activity = this.activity;
            // Drops the report if alphaLevel has changed or the session id differs since the task
            // was created, so an old open cannot overwrite a newer screen or another account's
            // view.
            if (activity.alphaLevel != generation
                    || !expectedKey.equals(activity.settingsStore.getSessionId())) {
                return;
            }
            String text = "Groups opened; group " + link.groupId + " is unavailable.";
            activity.groupSummaryText = text;
            TextView summaryView = activity.summaryView;
            // The text is kept in groupSummaryText either way. A toast appears only with no summary
            // view and when asked for.
            if (summaryView != null) {
                summaryView.setText(text);
            } else if (showToast) {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
            break;
            default:
            MainActivity activity2 = this.activity;
            DeepLink link = this.link;
            int generation = this.generation;
            String expectedKey = this.expectedKey;
            int inkColor = MainActivity.INK_COLOR;
            // Both outcomes go through runOnUiThread, and the failure path passes the same
            // generation and key so the stale check above still applies.
            try {
                com.google.android.gms.internal.play_billing.u1_2 group =
                        activity2.groupStore.loadGroupProfile(link.groupId);
                activity2.runOnUiThread(new MainActivityTask3(
                        activity2, generation, expectedKey, group, link));
            } catch (Exception exception) {
                Log.w("EchoMindNative",
                        "Exact group open failed for group=" + link.groupId, exception);
                activity2.runOnUiThread(new GroupOpenTask(
                        activity2, generation, expectedKey, link, showToast));
            }
            break;
        }
    }
}
