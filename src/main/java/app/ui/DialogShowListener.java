/*
 * Wires the positive button of an invitation-options dialog once the dialog is shown, handing
 * every view and value it holds to an InvitationOptionsListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final MainActivity activity;

  public final AlertDialog dialog;
  public final InviteCode inviteCode;
  public final EditText input;
  public final IconButton iconButton;
  public final Switch primarySwitch;
  public final TextView textView;
  public final Switch secondarySwitch;
  public final LinearLayout layout;

  /**
   * Parameter order differs from field order: switch2 becomes primarySwitch, switch3 becomes
   * secondarySwitch and accentColor becomes textView.
   */
  public DialogShowListener(
      AlertDialog dialog,
      EditText input,
      LinearLayout layout,
      Switch switch2,
      Switch switch3,
      TextView accentColor,
      MainActivity activity,
      IconButton iconButton,
      InviteCode inviteCode) {
    this.activity = activity;
    this.dialog = dialog;
    this.input = input;
    this.primarySwitch = switch2;
    this.inviteCode = inviteCode;
    this.secondarySwitch = switch3;
    this.layout = layout;
    this.textView = accentColor;
    this.iconButton = iconButton;
  }

  @Override
  public final void onShow(DialogInterface dialog) {
    final int inkColor = MainActivity.INK_COLOR;
    // The listener is set in onShow because AlertDialog creates its buttons only when the dialog
    // is shown. Setting it on the button view replaces the dialog's default handler, so a positive
    // tap no longer dismisses the dialog by itself.
    this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new InvitationOptionsListener(this.dialog,
        this.input, this.layout, this.primarySwitch, this.secondarySwitch, this.textView, this.activity, this.iconButton, this.inviteCode));
  }
}
