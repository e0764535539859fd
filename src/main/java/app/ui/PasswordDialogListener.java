/*
 * Dialog click listener whose untyped fields are cast according to mode. Mode 0 reads three
 * password fields for MainActivity and checks that none is blank and that the new password matches
 * its confirmation. It then sends a change_password request over the chat socket and reports
 * whether the request went out. Any other mode applies a friends response to a RequestsPanel, but
 * only while the session and account it was fetched for are still current.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.agent.ui.RequestsPanel;
import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

public final class PasswordDialogListener
        implements DialogInterface.OnClickListener {
    public final int mode;

    public final Object target;

    public final Object first;

    public final Object second;

    public final Object payload;

    /**
     * What target, first, second and payload mean depends on i. Passing objects of the wrong types
     * for the mode causes a ClassCastException on click.
     */
    public PasswordDialogListener(Object target, Object first, Object second, Object payload, int i) {
        mode = i;
        this.target = target;
        this.first = first;
        this.second = second;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                EditText currentInput = (EditText) this.first;
                EditText newInput = (EditText) this.second;
                EditText confirmInput = (EditText) this.payload;

                String oldPassword = currentInput.getText().toString();
                String newPassword = newInput.getText().toString();
                String confirmedPassword = confirmInput.getText().toString();
                // A field counts as blank when it is empty after trimming, but the untrimmed text
                // is what gets compared and sent.
                if (oldPassword.trim().isEmpty() || newPassword.trim().isEmpty() || confirmedPassword.trim().isEmpty()) {
                    activity.showStatus("Password update needs all three fields.");
                } else if (!newPassword.equals(confirmedPassword)) {
                    activity.showStatus("New password and confirmation do not match.");
                } else {
                    activity.showStatus(activity.sendSocketRequest("change_password", new TaskWrapper(oldPassword, newPassword, confirmedPassword, 0))
                                                ? "Password update submitted to EchoMind."
                                                : "Chat socket offline; password update was not sent.");
                }
                break;
            }
            default: {
                app.agent.ui.RequestsPanel friendsPanel = (RequestsPanel) this.target;
                String expectedSession = (String) this.first;
                String expectedAccount = (String) this.second;
                JSONObject response = (JSONObject) this.payload;

                // Skipping a stale response keeps another session's or account's data out of the
                // panel.
                if (friendsPanel.isCurrentSession(expectedSession, expectedAccount)) {
                    friendsPanel.load(response);
                }
                break;
            }
        }
    }
}
