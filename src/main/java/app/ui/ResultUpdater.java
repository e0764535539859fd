/*
 * Applies a finished search outcome to OnlyIdeasActivity when run as a Runnable. Mode 0 reports
 * the payload's error; any other mode shows the results and a summary status. Both paths re-enable
 * the triggering button and hide progress.
 */
package app.ui;

import android.widget.Button;

import art.lazying.echomind.OnlyIdeasActivity;

import app.search.OperationResult;

import java.util.List;

public final class ResultUpdater implements Runnable {
    public final int mode;
    public final OnlyIdeasActivity activity;
    public final OperationResult payload;
    public final Button button;

    public ResultUpdater(OnlyIdeasActivity activity, OperationResult payload, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.button = button;
    }

    @Override public void run() {
        OperationResult data = payload;
        Button trigger = button;
        switch (mode) {
            case 0:
                // The error field is cast to String, and the true flag is passed to setStatus only
                // on this path.
                OnlyIdeasActivity.setStatus(activity.searchStatusView, (String) data.error, true);
                trigger.setEnabled(true);
                activity.setProgressVisible(false);
                break;
            default:
                activity.showSearchResults(data);
                // Example: query "tides" with 3 papers yields "Results · tides · 3 papers". The
                // query must be a String and papers a List, or the casts throw.
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "Results \u00b7 " + (String) data.query + " \u00b7 " + ((List) data.papers).size() + " papers", false);
                trigger.setEnabled(true);
                activity.setProgressVisible(false);
                break;
        }
    }
}
