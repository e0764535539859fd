/*
 * Each instance runs the one step chosen in its constructor and reads the activity's repository at
 * run time. The background steps touch no views themselves. They post each outcome back with
 * runOnUiThread, wrapping successes and failures in separate tasks, while the UI-thread steps act
 * on the activity directly.
 */
package app.ui;

import android.util.Log;

import answerStreamer.PaperSelection;
import app.agent.http.AgentApiClient;
import art.lazying.echomind.OnlyIdeasActivity;

import org.json.JSONObject;

/**
 * Library steps selected by kind: 0 syncs the settings, 2 uploads the chosen PDF and 4 checks the
 * conversion status, all in the background; 1 shows that research is running and 3 schedules the
 * next status check, on the UI thread.
 */
public final class RefreshRunnable implements Runnable {
    public final OnlyIdeasActivity activity;
    public final int kind;

    public RefreshRunnable(OnlyIdeasActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        OnlyIdeasActivity activity = this.activity;
        OnlyIdeasRepository repository = activity.repository;
        switch (kind) {
            case 0:
                try {
                    // The cache is written only after requireSuccess returns. A failure from the
                    // request or from the check therefore skips both the cache write and the UI
                    // update.
                    JSONObject response = AgentApiClient.getJson("/api/onlyideas/settings", repository.requireSignedInUser());
                    OnlyIdeasRepository.requireSuccess("OnlyIdeas settings could not be loaded.", response);
                    repository.cache.setSettingsJson(repository.currentUserId(), response.toString());
                    activity.runOnUiThread(new LocationParcel(activity, 29, PaperSelection.fromJson(response)));
                } catch (Exception error) {
                    // The cached settings stay in use.
                    Log.w("OnlyIdeas", "Settings sync failed", error);
                }
                return;
            case 1:
                OnlyIdeasActivity.setStatus(activity.searchStatusView, "Research is running · you can safely leave and return later.", false);
                return;
            case 2:
                try {
                    // uploadPdf runs on the calling thread. Its result reaches the activity only
                    // through runOnUiThread, and any exception is posted as an ErrorReporter
                    // instead.
                    activity.runOnUiThread(new DispatchTask3(activity, 0, repository.uploadPdf(activity.pendingUpload)));
                } catch (Exception error) {
                    activity.runOnUiThread(new ErrorReporter(activity, error, 0));
                }
                return;
            case 3:
                OnlyIdeasActivity.continueConversionPolling(activity);
                return;
            // Every kind other than 0 to 3, not only 4, falls through to the status fetch.
            default:
                try {
                    activity.runOnUiThread(new ReadablePaperTask(activity, repository.fetchConversionStatus(activity.taskId), 1));
                } catch (Exception error) {
                    // Each failing step passes a different third argument to ErrorReporter: 3 here
                    // and 0 for the upload.
                    activity.runOnUiThread(new ErrorReporter(activity, error, 3));
                }
        }
    }
}
