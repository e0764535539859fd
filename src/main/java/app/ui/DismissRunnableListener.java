/*
 * Closes an alert dialog in three steps: it stops the alert through the social API, dismisses the
 * dialog, then runs the supplied follow-up.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import art.lazying.echomind.MainActivity;

public final class DismissRunnableListener implements View.OnClickListener {
    public final int action;
    public final SocialApi api;
    public final AlertDialog dialog;
    public final Runnable onDismissed;

    public DismissRunnableListener(SocialApi socialApi, AlertDialog alertDialog, Runnable runnable, int i) {
        this.action = i;
        this.api = socialApi;
        this.dialog = alertDialog;
        this.onDismissed = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Both branches perform the same three steps in the same order, so the action code changes
        // nothing here; the follow-up runs only after the dialog is dismissed.
        switch (this.action) {
            case 0:
                SocialApi socialApi = this.api;
                AlertDialog alertDialog = this.dialog;
                Runnable runnable = this.onDismissed;
                int i = MainActivity.INK_COLOR;
                socialApi.stopAlert();
                alertDialog.dismiss();
                runnable.run();
                return;
            default:
                SocialApi socialApi2 = this.api;
                AlertDialog alertDialog2 = this.dialog;
                Runnable runnable2 = this.onDismissed;
                socialApi2.stopAlert();
                alertDialog2.dismiss();
                runnable2.run();
                return;
        }
    }
}
