/*
 * Starts the secure sign-in flow with one of two providers when a login button is clicked, passing
 * the option switch state and the status and button views that the flow receives.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class AuthSwitchClickListener implements View.OnClickListener {
    /**
     * Action 0 selects the google provider; any other value selects apple.
     */
    public final int action;
    public final Button primaryButton;
    public final Switch optionSwitch;
    public final MainActivity activity;
    public final TextView statusView;
    public final Button secondaryButton;

    public AuthSwitchClickListener(MainActivity mainActivity, Switch switchView, TextView textView, Button button, Button button2, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.optionSwitch = switchView;
        this.statusView = textView;
        this.primaryButton = button;
        this.secondaryButton = button2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = this.activity;
                int i = MainActivity.INK_COLOR;
                mainActivity.getClass();
                // The switch is read at click time, so sign-in uses its current checked state;
                // both branches pass the same login mode and null for the fourth argument.
                mainActivity.startSecureSignIn("google", "login", this.optionSwitch.isChecked(), null, this.statusView, this.primaryButton, this.secondaryButton);
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.getClass();
                mainActivity2.startSecureSignIn("apple", "login", this.optionSwitch.isChecked(), null, this.statusView, this.primaryButton, this.secondaryButton);
                return;
        }
    }
}
