/*
 * Runs a sign-in and hands the outcome back to the UI thread. On success it posts an AuthCheckTask
 * with mode 1 and the returned sign-in state. On any exception it posts a UiTask with the button,
 * the inputs, the status view and a message to show.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class LoginTask implements Runnable {
    public final IconButton emailInput;
    public final IconButton passwordInput;
    public final Button loginButton;
    public final boolean remember;
    public final MainActivity activity;
    public final StampedText callback;
    public final TextView statusView;
    public final String email;
    public final String password;

    public LoginTask(MainActivity activity, String email, String password, boolean remember,
                     StampedText callback, Button button, IconButton emailInput,
                     IconButton passwordInput, TextView statusView) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.remember = remember;
        this.callback = callback;
        this.loginButton = button;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        String email = this.email;
        String password = this.password;
        boolean remember = this.remember;
        StampedText callback = this.callback;
        int inkColor = MainActivity.INK_COLOR;
        try {
            // Every outcome is delivered through runOnUiThread, so the views held here are touched
            // only from the UI thread.
            SignInState state = activity.accountRepository.login(email, password, remember, callback);
            activity.runOnUiThread(new AuthCheckTask(activity, callback, state, 1));
        } catch (Exception exception) {
            // An AppException's own message is shown as it is; any other exception is replaced by
            // a generic network message, so raw exception text does not reach the user.
            String message = exception instanceof AppException ? exception.getMessage()
                    : "Login failed. Check the network and try again.";
            activity.runOnUiThread(new UiTask(activity, callback, loginButton,
                    emailInput, passwordInput, statusView, message));
        }
    }
}
