/*
 * Handles a click on a join request within a group by queuing a BackgroundTask3 of kind 5 on the
 * activity's background executor. Kind 0 passes true as the task's flag and any other kind passes
 * false.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.MainActivity;

public final class ItemClickListener implements View.OnClickListener {
	public final MainActivity activity;
    public final GroupSummary thread;
	public final JoinRequest item;
	public final int kind;

	public ItemClickListener(MainActivity activity, GroupSummary thread, JoinRequest item, int kind) {
        this.kind = kind;
		this.activity = activity;
        this.thread = thread;
		this.item = item;
	}

	private void onSecondaryClick(View view) {
		int ink = MainActivity.INK_COLOR;
		// item must be non-null whenever thread is set, because id is read without a null
		// check.
		if (this.thread != null && this.item.id > 0) {
			MainActivity activity = this.activity;
			activity.backgroundExecutor.execute(new BackgroundTask3(activity, this.thread, this.item, false, 5));
		}
	}

	private void onPrimaryClick(View view) {
		int ink = MainActivity.INK_COLOR;
		// Clicks with no group, or on a request whose id is zero or negative, queue nothing.
		if (this.thread != null && this.item.id > 0) {
			MainActivity activity = this.activity;
			activity.backgroundExecutor.execute(new BackgroundTask3(activity, this.thread, this.item, true, 5));
		}
	}

	@Override
	public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                onPrimaryClick(view);
                return;
            default:
                onSecondaryClick(view);
                return;
        }
    }
}
