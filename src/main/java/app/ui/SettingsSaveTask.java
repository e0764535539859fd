/*
 * Saves OnlyIdeas settings in two hops. Mode 0 runs off the UI thread and saves the settings
 * through the repository. On success it posts a new mode 1 task carrying the saved result; on
 * failure it posts a CommentUpdateTask with the error. Mode 1 runs on the UI thread, stores and
 * applies the saved settings, closes the dialog and shows a toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import answerStreamer.PaperSelection;
import art.lazying.echomind.OnlyIdeasActivity;

public final class SettingsSaveTask
        implements Runnable {
    public final int mode;

    public final OnlyIdeasActivity activity;

    public final PaperSelection settings;

    public final AlertDialog dialog;

    public SettingsSaveTask(OnlyIdeasActivity activity, PaperSelection settings, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.settings = settings;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                final OnlyIdeasActivity onlyIdeasActivity = this.activity;
                final PaperSelection settings = this.settings;
                final AlertDialog dialog = this.dialog;

                try {
                    final PaperSelection saved = onlyIdeasActivity.repository.saveSettings(settings);
                    // Mode 1 applies the value the repository returns, not the input settings.
                    onlyIdeasActivity.runOnUiThread(new SettingsSaveTask(onlyIdeasActivity, saved, dialog, 1));
                } catch (Exception error) {
                    // On failure, the error and the dialog go to CommentUpdateTask with mode 8.
                    onlyIdeasActivity.runOnUiThread(new CommentUpdateTask(onlyIdeasActivity, dialog, error, 8));
                }
                break;
            }
            default: {
                final OnlyIdeasActivity onlyIdeasActivity = this.activity;
                final PaperSelection settings = this.settings;
                final AlertDialog dialog = this.dialog;

                // The field is set before applySettings, so any code that reads searchSettings
                // during apply already sees the new value.
                onlyIdeasActivity.searchSettings = settings;
                onlyIdeasActivity.applySettings(settings);
                dialog.dismiss();
                Toast.makeText(onlyIdeasActivity, "OnlyIdeas settings saved.", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
