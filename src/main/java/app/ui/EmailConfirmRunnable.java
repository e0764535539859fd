/*
 * Carries the email confirmation flow of MainActivity. A runnable built with the second
 * constructor, mode 2, calls accountRepository.confirmEmail with message. On success it posts a
 * MainActivityTask3 back to the UI thread; on failure it posts a new EmailConfirmRunnable in mode
 * 0 carrying the error text. Modes 0 and 1 update the shared spinner, status text and button, and
 * each acts only while activity.betaEnabled is true and requestId still equals
 * activity.retryCount.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.SharedHelpers;
import art.lazying.echomind.MainActivity;

public final class EmailConfirmRunnable implements Runnable {
    /**
     * Values 0 and 1 choose the UI branches of run; any other value makes run perform the
     * confirmation call.
     */
    public final int mode;
    public final MainActivity activity;
    public final int requestId;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final String message;
    public final Button button;

    public EmailConfirmRunnable(MainActivity activity, int requestId, ProgressBar spinner, TextView statusView, String message, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.progressBar = spinner;
        this.statusView = statusView;
        this.message = message;
        this.button = button;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Button button = this.button;
        TextView textView = this.statusView;
        View spinner = this.progressBar;
        int requestId = this.requestId;
        MainActivity activity = this.activity;
        String message = this.message;
        switch (mode) {
            case 0:
                // A result whose requestId no longer equals retryCount, or one that arrives while
                // betaEnabled is false, is dropped without touching the views.
                if (activity.betaEnabled && requestId == activity.retryCount) {
                    spinner.setVisibility(View.GONE);
                    SharedHelpers.setColoredText(textView, message, 185, 28, 28);
                    button.setText("Close");
                    button.setEnabled(true);
                }
                return;
            // Same as mode 0, except the button reads Back to login instead of Close.
            case 1:
                if (activity.betaEnabled && requestId == activity.retryCount) {
                    spinner.setVisibility(View.GONE);
                    SharedHelpers.setColoredText(textView, message, 185, 28, 28);
                    button.setText("Back to login");
                    button.setEnabled(true);
                }
                return;
            default:
                MainActivity main = this.activity;
                int currentRequestId = this.requestId;
                ProgressBar progress = this.progressBar;
                TextView status = this.statusView;
                Button actionButton = this.button;
                int inkColor = MainActivity.INK_COLOR;
                // The outcome reaches the widgets only through runOnUiThread, since Android views
                // must be changed on the UI thread.
                try {
                    main.accountRepository.confirmEmail(message);
                    main.runOnUiThread(new MainActivityTask3(main, currentRequestId, progress, status, actionButton, 1));
                } catch (Exception error) {
                    // A FetchException's message is shown as is. Any other failure gets a
                    // generic text.
                    String errorMessage = error instanceof FetchException ? error.getMessage() : "Email confirmation failed. Check the connection and try again.";
                    // The failure comes back into this class with mode 0, so the error text ends
                    // up on the Close path of the switch.
                    main.runOnUiThread(new EmailConfirmRunnable(main, currentRequestId, progress, status, errorMessage, actionButton, 0));
                }

                return;
        }
    }

    /**
     * Sets mode 2, so run takes the default branch and calls confirmEmail with message.
     */
    public EmailConfirmRunnable(MainActivity activity, String message, int requestId, ProgressBar spinner, TextView view, Button button) {
        this.mode = 2;
        this.activity = activity;
        this.message = message;
        this.requestId = requestId;
        this.progressBar = spinner;
        this.statusView = view;
        this.button = button;
    }
}
