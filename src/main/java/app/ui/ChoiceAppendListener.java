/*
 * Dialog click handler that appends the tapped preset string to a message input field. The mode
 * picks the field: 0 writes into the activity's dmMessageInput, and any other value writes into
 * groupMessageInput.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/** Appends the chosen preset to the matching message input. */
public final class ChoiceAppendListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String[] choices;

    /**
     * choices is indexed by the dialog's item position, so it must list items in the order the
     * dialog shows them.
     */
    public ChoiceAppendListener(MainActivity activity, String[] choices, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.choices = choices;
    }

    @Override public final void onClick(DialogInterface it, int which) {
        switch (mode) {
            case 0:
                onGroupPreset(it, which);
                break;
            default:
                onDirectPreset(it, which);
                break;
        }
    }

    private void onGroupPreset(DialogInterface it, int which) {
        TextView target = activity.dmMessageInput;
        // Clicks are ignored when there is no field or the index is outside choices, such as the
        // negative ids that dialog buttons pass.
        if (target != null && which >= 0 && which < choices.length) {
            target.append(choices[which]);
        }
    }

    private void onDirectPreset(DialogInterface it, int which) {
        TextView target = activity.groupMessageInput;
        if (target != null && which >= 0 && which < choices.length) {
            target.append(choices[which]);
        }
    }
}
