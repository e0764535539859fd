/*
 * Reports a paper-analysis failure to the discussion activity when run. It picks a fallback text
 * by mode, passes the error and that text to OnlyIdeasActivity.errorMessage, and hands the result
 * with the unchanged code to onAnalysisFailed.
 */
package app.ui;

import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

public final class AnalysisFailureTask implements Runnable {
    public final int mode;
    public final OnlyIdeasDiscussionActivity activity;
    public final Exception error;
    public final int code;

    public AnalysisFailureTask(OnlyIdeasDiscussionActivity activity, Exception error, int code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
        this.code = code;
    }

    @Override
    public final void run() {
        // Mode 0 is the status-check failure. Every other mode, not just 1, takes the general
        // analysis-failure text.
        switch (mode) {
        case 0: {
            final String fallback = "Paper analysis status failed.";
            final String message = OnlyIdeasActivity.errorMessage(error, fallback);
            activity.onAnalysisFailed(code, message);
        }
        break;
        default:
            final String fallback = "Paper analysis failed.";
            final String message = OnlyIdeasActivity.errorMessage(error, fallback);
            activity.onAnalysisFailed(code, message);
        }
    }
}
