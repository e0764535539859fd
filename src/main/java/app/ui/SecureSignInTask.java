/*
 * Drives one step of a provider sign-in transfer. Mode 0, built with the constructor whose
 * parameter is named error, runs off the UI thread: it exchanges the ticket, then posts success to
 * DispatchTask2 or posts a mode 1 copy that carries the failure message. Mode 1 runs on the UI
 * thread, shows that message in red and re-enables the button.
 */
package app.ui;

import android.widget.Button;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class SecureSignInTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final StampedText ticket;
    public final int id;
    public final TextView status;
    public final Button button;
    public final String acknowledgement;

    public SecureSignInTask(MainActivity activity, int id, StampedText ticket, TextView status, String acknowledgement, Button button) { mode = 1; this.activity = activity; this.ticket = ticket; this.id = id; this.status = status; this.acknowledgement = acknowledgement; this.button = button; }

    public SecureSignInTask(MainActivity activity, String error, StampedText ticket, int id, TextView status, Button button) { mode = 0; this.activity = activity; acknowledgement = error; this.ticket = ticket; this.id = id; this.status = status; this.button = button; }

    @Override public final void run() {
        switch (mode) {
        case 0: {
            MainActivity activity = this.activity; StampedText ticket = this.ticket; int id = this.id;
            // A ValidationException's own message is shown; any other failure gets a generic
            // try-again message.
            try { SignInState verifiedState = activity.accountRepository.exchangeTransferTicket(ticket, acknowledgement); activity.runOnUiThread(new DispatchTask2(activity, id, ticket, verifiedState, 2)); }
            catch (Exception error) { String message = error instanceof ValidationException ? error.getMessage() : "Provider sign-in could not be verified. Please try again."; activity.runOnUiThread(new SecureSignInTask(activity, id, ticket, status, message, button)); }
            break; }
        default: {
            MainActivity activity = this.activity;
            // Drops results from an attempt that a newer retry or ticket has replaced.
            if (id != activity.retryCount || !activity.accountRepository.isCurrentAttempt(ticket)) return;
            androidx.activity.SharedHelpers.setColoredText(status, acknowledgement, 185, 28, 28); button.setEnabled(true); break; }
        }
    }
}
