/*
 * One click listener type serves several kinds of button: mode picks the action and value carries
 * its string. Mode 0 stores the string as the last error message and shows tab 6, mode 1 saves a
 * post visibility, and mode 2 opens an external link. Any other mode opens a post attachment link,
 * or shows a toast when the link is empty.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public final String value;
    public ClickAction(int mode, MainActivity activity, String value) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(View v) {
        final int op = mode;
        final String init = value;
        final MainActivity app = activity;
        switch (op) {
            case 0: {
                app.lastErrorMessage = init;
                app.showTab(6);
                break;
            }
            case 1: {
                // Stores the chosen post visibility, falling back to "public".
                app.currentUserName = init;
                AccountStore store = app.settingsStore;
                ((SharedPreferences) store.second).edit()
                        .putString(store.sessionScopedKey("post_visibility"), ("public".equals(init)
                        || "friends".equals(init) || "private".equals(init)) ? init : "public").apply();
                // Called after the preference edit so the buttons are redrawn from the newly
                // chosen value.
                app.updateVisibilityButtons();
                break;
            }
            case 2: {
                app.openExternalLink(init);
                break;
            }
            default: {
                // An empty value means the attachment has no link, so only a short toast is shown
                // and nothing is opened.
                if (init.isEmpty()) {
                    Toast.makeText(app, "This post attachment is unavailable.", Toast.LENGTH_SHORT).show();
                } else {
                    app.openLink(init);
                }
                break;
            }
        }
    }
}
