/*
 * Handles a dialog button press with one of three actions fixed at construction. Action 0 starts
 * recording into the editor with the stored label and text. Action 1 first remembers the choice as
 * true for that label, then does the same. Any other value copies the text to the clipboard under
 * the label. The listener only holds references and hands all the work to the activity or the
 * system clipboard service.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class ActionDialogListener
        implements DialogInterface.OnClickListener {
    public final int action;

    public final MainActivity activity;

    public final String label;

    public final String text;

    public ActionDialogListener(int action, MainActivity activity, String label, String text) {
        this.action = action;
        this.activity = activity;
        this.label = label;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                MainActivity activity = this.activity;
                String label = this.label;
                String text = this.text;
                activity.startRecordingIntoEditor(label, text);
                break;
            }
            case 1: {
                MainActivity activity = this.activity;
                String label = this.label;
                String text = this.text;
                activity.rememberChoice(label, true);
                activity.startRecordingIntoEditor(label, text);
                break;
            }
            default: {
                MainActivity activity = this.activity;
                String label = this.label;
                String text = this.text;
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // getSystemService can return null when the service is unavailable; in that case
                // nothing is copied and no error is shown.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
                }
                break;
            }
        }
    }
}
