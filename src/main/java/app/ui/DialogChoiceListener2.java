/*
 * Dialog button handler whose kind code decides how the untyped host and payload are cast and
 * used. Kind 0 disables the share button on a GameActivity, shows its loading bar and queues a
 * LocationParcel carrying the text on its worker. Kind 1 copies the first string of the chosen
 * option array into a one-slot result array. Kind 2 passes the first string of a value array to a
 * StringCallback. Any other kind relabels a button with the count of selected friends.
 */
package app.ui;

import android.view.View;
import android.content.DialogInterface;
import android.widget.TextView;

import art.lazying.echomind.GameActivity;
import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class DialogChoiceListener2 implements DialogInterface.OnClickListener {
    /**
     * Host and payload must have the types this kind's branch casts to, because none of the casts
     * is checked; a mismatch throws ClassCastException.
     */
    public final int kind;
    public final Object host;
    public final Object payload;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object payload = this.payload;
        Object host = this.host;
        switch (kind) {
            case 0:
            {
                GameActivity activity = (GameActivity)host;
                String text = (String)payload;
                activity.shareToPostsButton.setEnabled(false);
                activity.loadingBar.setVisibility(View.VISIBLE);
                activity.worker.execute(new LocationParcel(activity, 5, text));
                return;
            }
            case 1:
                {
                    String[] selected = (String[])host;
                    ArrayList options = (ArrayList)payload;
                    int inkColor = MainActivity.INK_COLOR;
                    // which is the tapped item position. For example, which 2 copies options[2][0]
                    // into selected[0], where the caller can read it later.
                    selected[0] = ((String[])options.get(which))[0];
                    return;
                }
            case 2:
                {
                    StringCallback callback = (StringCallback)host;
                    String[] values = (String[])payload;
                    int inkColor = MainActivity.INK_COLOR;
                    callback.accept(values[0]);
                    return;
                }
            default:
                {
                    MainActivity activity = (MainActivity)host;
                    TextView view = (IconButton)payload;
                    ArrayList attachments = activity.attachments;
                    // With three attachments the label becomes "3 selected"; an empty list
                    // restores the prompt.
                    view.setText(attachments.isEmpty() ? "Choose friends" : (attachments.size() + " selected"));
                    return;
                }
        }
    }

    public DialogChoiceListener2(Object host, int kind, Object payload) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }
}
