/*
 * Handles LegacyWebActivity button taps. Kind 0 closes the activity with finish, and every other
 * kind reloads it.
 */
package app.ui;

import android.view.View;

import art.lazying.echomind.LegacyWebActivity;

public final class LegacyWebClickListener implements View.OnClickListener {
    /**
     * Only 0 is distinct; 1 and any other value both end in reload. The value is final, so a given
     * listener instance always performs the same action.
     */
    public final int kind;
    public final LegacyWebActivity activity;

    /**
     * One instance is built per button, and each passes its own fixed kind.
     */
    public LegacyWebClickListener(LegacyWebActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        LegacyWebActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    int defaultValue = LegacyWebActivity.DEFAULT_MODE;
                    activity.finish();
                    return;
                }
            case 1:
                {
                    int defaultValue = LegacyWebActivity.DEFAULT_MODE;
                    activity.reload();
                    return;
                }
            default:
                {
                    int defaultValue = LegacyWebActivity.DEFAULT_MODE;
                    activity.reload();
                    return;
                }
        }
    }
}
