/*
 * Shows or hides the invitation-code label, field container, hint and submit button, and sets
 * their texts from an EditState. It also records whether an invitation is required in
 * activity.firstRun. Each instance captures the activity's pendingCount at creation, so only the
 * update that matches the current form is applied.
 */
package app.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class InviteFieldsUpdater {
    public final MainActivity activity;
    public final EditText codeInput;
    public final int expectedMode;
    public final TextView codeLabel;
    public final FrameLayout container;
    public final TextView hintText;
    public final Button submitButton;

    public InviteFieldsUpdater(MainActivity activity, EditText codeInput, int expectedMode, TextView codeLabel, FrameLayout container, TextView hintText, Button submitButton) {
        this.activity = activity;
        this.codeInput = codeInput;
        this.expectedMode = expectedMode;
        this.codeLabel = codeLabel;
        this.container = container;
        this.hintText = hintText;
        this.submitButton = submitButton;
    }

    public final void applyInviteState(EditState state) {
        // Does nothing once the input has left the window or pendingCount has changed since this
        // updater was made, so an update for an earlier form state is ignored.
        if (this.codeInput.isAttachedToWindow() && this.activity.pendingCount == this.expectedMode) {
            boolean required = state.invitationRequired;
            boolean open = state.invitationShown;
            this.activity.firstRun = required;
            // 0 is View.VISIBLE and 8 is View.GONE. All four views share the same visibility.
            int visibility = open ? 0 : 8;
            TextView textView = this.codeLabel;
            textView.setVisibility(visibility);
            this.container.setVisibility(visibility);
            TextView textView2 = this.hintText;
            textView2.setVisibility(visibility);
            this.submitButton.setVisibility(visibility);
            // When the fields are hidden, any typed code is erased.
            if (!open) {
                this.codeInput.setText("");
            }
            textView.setText(required ? "Invitation code" : "Invitation code (optional)");
            // The hint is rewritten only while the input is empty, so whatever hint is showing
            // while the user has typed a code stays in place.
            if (this.codeInput.getText().toString().trim().isEmpty()) {
                textView2.setText(required ? "An active invitation with remaining uses is required." : "Invitation is optional. You can sign up without one.");
            }
        }
    }
}
