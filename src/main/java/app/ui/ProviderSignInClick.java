/*
 * Sends a signup-screen tap to MainActivity.validateSignup with a provider name followed by the
 * form's fields, check boxes, status view and buttons, all passed through unchanged.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

/**
 * Handles the Google and Apple sign-in button taps on the signup screen.
 */
public final class ProviderSignInClick implements View.OnClickListener {

    /**
     * 0 selects google, and every other value selects apple.
     */
    public final int provider;
    public final MainActivity activity;
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText nameField;
    public final EditText confirmField;
    public final CheckBox termsBox;
    public final CheckBox newsletterBox;
    public final TextView statusView;
    public final Button primaryButton;
    public final Button secondaryButton;

    /**
     * Only stores references; nothing is read from the views until a click.
     */
    public ProviderSignInClick(MainActivity activity, EditText emailField, EditText passwordField, EditText nameField, EditText confirmField, CheckBox termsBox, CheckBox newsletterBox, TextView statusView, Button primaryButton, Button secondaryButton, int provider) {
        this.provider = provider;
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.nameField = nameField;
        this.confirmField = confirmField;
        this.termsBox = termsBox;
        this.newsletterBox = newsletterBox;
        this.statusView = statusView;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public final void onClick(View view) {
        switch (this.provider) {
            case 0: {
                MainActivity mainActivity = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                mainActivity.validateSignup("google", emailField, passwordField, nameField, confirmField, termsBox, newsletterBox, statusView, primaryButton, secondaryButton);
                return;
            }
            default: {
                MainActivity mainActivity2 = this.activity;
                int inkColor = MainActivity.INK_COLOR;
                mainActivity2.validateSignup("apple", emailField, passwordField, nameField, confirmField, termsBox, newsletterBox, statusView, primaryButton, secondaryButton);
            }
        }
    }
}
