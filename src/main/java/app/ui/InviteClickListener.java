/*
 * Handles the buttons of one invite code, with mode choosing the action. Mode 0 opens a usage
 * dialog and loads redemption details in the background, modes 1 and 2 copy the signup and landing
 * links, mode 3 opens the app's share dialog with the best available link, and any other mode
 * calls shareInvitation.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class InviteClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final InviteCode invite;

    public InviteClickListener(
            MainActivity activity,
            InviteCode invite,
            int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.invite = invite;
    }

    @Override
    public final void onClick(View v) {

        switch (mode) {
            case 0: {
                MainActivity host = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                InviteCode invite = this.invite;
                // The dialog is shown first with a loading label; DispatchTask then receives the
                // same layout and label to work with while the dialog is open.
                LinearLayout layout = androidx.activity.SharedHelpers.newLinearLayout(host, 1);
                layout.setPadding(host.dp(18), host.dp(8), host.dp(18), host.dp(8));
                TextView loading = host.createStyledTextView("Loading redemption details...", 13, host.mutedColor, false);
                layout.addView(loading);
                AlertDialog.Builder builder = new AlertDialog.Builder(host);
                builder.setTitle("Invite usage \u00b7 " + invite.code).setView(layout).setNegativeButton("Close", null).create().show();
                host.backgroundExecutor.execute(new DispatchTask(host, invite, layout, loading, 0));
                return;
            }
            case 1: {
                MainActivity host = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                // Falls back to the plain link when registerLink is empty; an empty result is
                // copied as it is.
                host.copyToClipboard("Invitation signup link", invite.registerLink.isEmpty() ? invite.link : invite.registerLink);
                return;
            }

            case 2: {
                MainActivity host = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                host.copyToClipboard("Invitation landing link", invite.landingLink);
                return;
            }

            case 3: {
                MainActivity host = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                InviteCode invite = this.invite;

                // Prefer the landing link, then the signup link, then the plain link.
                String inviteUrl = invite.registerLink;

                String landingLink = invite.landingLink;

                // For example, an empty landingLink, an empty registerLink and a non-empty link
                // share link; when all three are empty, the header shows an error status instead.
                if (!landingLink.isEmpty()) {
                    inviteUrl = landingLink;

                } else if (inviteUrl.isEmpty()) {
                    inviteUrl = invite.link;
                }
                if (inviteUrl.isEmpty()) {
                    host.setHeaderStatus("Invitation link is not available.", true);

                } else {
                    host.showShareDialog("Invitation " + invite.code, inviteUrl, "EchoMind invitation", new LocationParcel(host, 20, invite));

                }

                return;

            }
            default: {
                MainActivity host = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                host.shareInvitation(invite);
                return;
            }
        }
    }
}
