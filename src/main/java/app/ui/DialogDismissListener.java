/*
 * On dismissal, stops the helper's alert and drops the activity's reference to this dialog. Each
 * field is cleared only if it still points at this exact dialog, so dismissing an older dialog
 * leaves a newer one held by the activity untouched.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
	public final MainActivity activity;
	public final SocialApi popupHelper;
	public final AlertDialog dialog;

	public DialogDismissListener(MainActivity activity, SocialApi popupHelper, AlertDialog dialog) {
		this.activity = activity;
		this.popupHelper = popupHelper;
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		popupHelper.stopAlert();
		if (this.dialog == activity.inviteDialog) {
			activity.activeTitle = "";
			activity.inviteDialog = null;
		}
		if (this.dialog == activity.inviteConfirmDialog) {
			activity.inviteConfirmDialog = null;
		}
	}
}
