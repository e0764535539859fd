/*
 * Click listener whose action number picks what happens to the stored target: finish a transcript
 * activity, run a Runnable, dismiss an AlertDialog, hide a LinearLayout, or, for any other number,
 * call finishOrDismiss on a RequestsPanel.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import app.agent.ui.RequestsPanel;

import art.lazying.echomind.EchoTalkTranscriptActivity;
import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

public final class ClickAction2 implements View.OnClickListener {

    /**
     * Must match the type stored in target; a mismatch fails with a ClassCastException on the
     * first click.
     */
    public final int action;
    public final Object target;

    public ClickAction2(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                EchoTalkTranscriptActivity echoTalkTranscriptActivity = (EchoTalkTranscriptActivity)this.target;
                int backgroundColor = EchoTalkTranscriptActivity.BACKGROUND_COLOR;
                echoTalkTranscriptActivity.finish();
                break;
            case 1:
                Runnable runnable = (Runnable)this.target;
                int inkColor = MainActivity.INK_COLOR;
                runnable.run();
                break;
            case 2:
                AlertDialog alertDialog = (AlertDialog)this.target;
                int dialogInkColor = MainActivity.INK_COLOR;
                alertDialog.dismiss();
                break;
            case 3:
                LinearLayout linearLayout = (LinearLayout)this.target;
                int accentColor = AgentActivity.ACCENT_COLOR;
                // The layout is hidden and takes no space.
                linearLayout.setVisibility(View.GONE);
                break;
            // Every action outside 0 to 3 lands here, so in that case the target must be a
            // RequestsPanel.
            default:
                ((RequestsPanel)this.target).finishOrDismiss();
        }
    }
}
