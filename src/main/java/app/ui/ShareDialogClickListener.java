/*
 * A dialog click handler fixed at construction to one action, the activity and the share text. The
 * which argument is ignored, so the action chosen when the listener is built alone decides what a
 * click does.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

/** Action 0 copies the share text to the clipboard; any other action hands it to the activity. */
public final class ShareDialogClickListener implements DialogInterface.OnClickListener {
    public final int action; public final MainActivity activity; public final String shareText;
    public ShareDialogClickListener(int action, MainActivity activity, String shareText) { this.action = action; this.activity = activity; this.shareText = shareText; }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String str = this.shareText;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0: {
                ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService("clipboard");
                // getSystemService can return null. In that case nothing is copied and no error is
                // reported.
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("EchoMind public share", str));
                return;
            }
            default:
                // Every action other than 0 passes the text to the activity's openShare with false
                // as the second argument.
                mainActivity.openShare(str, false);
                return;
        }
    }
}
