/*
 * Runnable that submits a content report through the activity's cacheHandler and then passes the
 * outcome to the UI thread. On success it posts CommentUpdateTask with tag 2, the dialog and the
 * returned settings. On any exception it logs a warning and posts UiTask with the dialog, spinner,
 * input, submit button, status view and the exception. reportContent is called directly in run;
 * only the follow-up work goes to the UI thread.
 */
package app.ui;

import android.app.AlertDialog;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class SafetyReportTask implements Runnable {
    public final MainActivity activity;
    public final String source;
    public final int level;
    public final String text;
    public final String language;
    public final AlertDialog dialog;
    public final Spinner spinner;
    public final EditText input;
    public final Button submitButton;
    public final TextView statusView;

    public SafetyReportTask(MainActivity mainActivity, String str, int i, String str2, String str3, AlertDialog alertDialog, Spinner spinner, EditText editText, Button button, TextView textView) {
        this.activity = mainActivity;
        this.source = str;
        this.level = i;
        this.text = str2;
        this.language = str3;
        this.dialog = alertDialog;
        this.spinner = spinner;
        this.input = editText;
        this.submitButton = button;
        this.statusView = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String str = this.source;
        int i = this.level;
        String str2 = this.text;
        String str3 = this.language;
        AlertDialog alertDialog = this.dialog;
        try {
            // The arguments are reordered for this call: level first, then source, text and
            // language.
            AgentSettings config = mainActivity.cacheHandler.reportContent(i, str, str2, str3);
            mainActivity.runOnUiThread(new CommentUpdateTask(mainActivity, alertDialog, config, 2));
        } catch (Exception e) {
            // The log line names the source and level as "source=level" and attaches the
            // exception.
            Log.w("EchoMindNative", "Safety report failed for " + str + "=" + i, e);
            mainActivity.runOnUiThread(new UiTask(mainActivity, alertDialog, this.spinner, this.input, this.submitButton, this.statusView, e));
        }
    }
}
