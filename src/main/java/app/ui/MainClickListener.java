/*
 * Click handler that sends its stored notification item to the activity's dismissAndOpen. The mode
 * is kept, but every mode value leads to the same call.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class MainClickListener implements View.OnClickListener {
  public final int mode;
  public final MainActivity activity;
  public final NotificationModel item;

  public MainClickListener(MainActivity activity, NotificationModel item, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onClick(final View v) {
    // Mode 0 returns right after the call, and any other mode falls to the default branch, which
    // makes the same call.
    switch (mode) {
      case 0: {
      MainActivity mainActivity = activity;
      NotificationModel item = this.item;
      mainActivity.dismissAndOpen(item);
        return;
      }
      default: {
      MainActivity mainActivity = activity;
      NotificationModel item = this.item;
      mainActivity.dismissAndOpen(item);
      }
    }
  }
}
