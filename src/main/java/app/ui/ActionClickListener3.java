/*
 * Handles a click in one of two ways chosen by mode: saving a compact-threshold number typed into
 * a settings field, or starting a group join from an invite. The four Object fields are cast to
 * different types in each branch, so the constructor arguments must match the branch that mode
 * selects.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class ActionClickListener3 implements View.OnClickListener {
  public final int mode;
  public final MainActivity activity;
  public final Object state;
  public final Object source;
  public final Object label;
  public final int value;

  /**
   * mode is taken from the last argument and value from the third. In the save branch value is the
   * fallback number; in the join branch it is the attempt number.
   */
  public ActionClickListener3(MainActivity activity, Object state, int mode, Object source, Object label, int value) {
    this.mode = value;
    this.activity = activity;
    this.state = state;
    this.value = mode;
    this.source = source;
    this.label = label;
  }

  @Override
  public final void onClick(View v) {
    switch (this.mode) {
      case 0: {
        final EditText input = (EditText)this.state;
        final ChatSettingsProvider provider = (ChatSettingsProvider)this.source;
        final int fallback = this.value;
        final String title = (String)this.label;
        final int inkColor = MainActivity.INK_COLOR;
        final int parsed = MainActivity.parsePositiveInt(fallback, input.getText().toString());
        final int kind = provider.action;
        final MainActivity target = provider.activity;
        // provider.action 0 writes the user threshold key and every other value writes the
        // conversation key. Both store at least 1, so a parsed 0 or negative number is saved as 1.
        switch (kind) {
          default: {
            ((SharedPreferences)target.settingsStore.second).edit().putInt("chat_conv_compact_threshold", Math.max(1, parsed)).apply();
            target.scheduleSettingsAutoSave();
            break;
          }
          case 0: {
            ((SharedPreferences)target.settingsStore.second).edit().putInt("chat_user_compact_threshold", Math.max(1, parsed)).apply();
            target.scheduleSettingsAutoSave();
            break;
          }
        }
        input.setText(String.valueOf(parsed));
        final MainActivity activity = this.activity;
        Toast.makeText(activity, title + " - " + activity.localize("Saved.", "\u5df2\u4fdd\u5b58\u3002", "\u4fdd\u5b58\u3057\u307e\u3057\u305f\u3002"), Toast.LENGTH_SHORT).show();
        break;
      }
      default: {
        final InviteInfo info = (InviteInfo)this.state;
        final TextView status = (TextView)this.source;
        final Button sendButton = (Button)this.label;
        final int attempt = this.value;
        final int inkColor = MainActivity.INK_COLOR;
        final String code = info.text;
        // only the current, still-enabled attempt of a signed-in user may join
        if (!sendButton.isEnabled() || attempt != this.activity.retryCount || !this.activity.betaEnabled || this.activity.authState != 3) {
          break;
        }
        final String sessionId = this.activity.settingsStore.getSessionId();
        // An empty session id ends the click without touching the button or the status text.
        if (sessionId.isEmpty()) {
          break;
        }
        // The button is disabled before the task is queued, so a second tap fails the isEnabled
        // check above and one attempt starts at most one task.
        sendButton.setEnabled(false);
        status.setText(this.activity.localize("Joining group\u2026", "\u6b63\u5728\u52a0\u5165\u7fa4\u804a\u2026", "\u30b0\u30eb\u30fc\u30d7\u306b\u53c2\u52a0\u3057\u3066\u3044\u307e\u3059\u2026"));
        // The task gets the attempt number along with the same status view and button this click
        // changed.
        this.activity.backgroundExecutor.execute(new BackgroundTask(this.activity, code, sessionId, attempt, status, sendButton));
        break;
      }
    }
  }
}
