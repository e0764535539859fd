/*
 * Runnable that carries one step of the language and discussion flow for a discussion activity,
 * chosen by mode. Mode 0 saves the preferred language through the activity's discussion store,
 * then queues a mode-1 task on the UI thread. Mode 1 reports the chosen language in the status
 * line and restarts analysis. Any other mode fetches the discussion for the activity's paper and
 * posts the payload through DispatchTask3. Store failures are posted as DiscussionErrorTask, with
 * 0 for the save and 1 for the fetch.
 */
package app.ui;

import art.lazying.echomind.OnlyIdeasActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

public final class DiscussionTask implements Runnable {
    public final int mode;
    public final OnlyIdeasDiscussionActivity activity;
    public final String text;

    public DiscussionTask(OnlyIdeasDiscussionActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        switch (mode) {
                case 0: {
                    String question = text;
                    try {
                        activity.discussionStore.savePreferredLanguage(question);
                        // The same text is passed on, so the UI step can name the language that
                        // was just saved.
                        activity.runOnUiThread(new DiscussionTask(activity, question, 1));
                    } catch (Exception error) {
                        activity.runOnUiThread(new DiscussionErrorTask(activity, error, 0));
                    }
                    break;
                }
                case 1: {
                    // This step runs later than the save that queued it, so it does nothing if the
                    // activity was destroyed in the meantime.
                    if (activity.destroyed) return;
                    StringBuilder status = new StringBuilder("Next replies will use ");
                    int languageIndex = 0;
                    // Linear search for the saved code. languageNames is read with the same index,
                    // so the two arrays must stay aligned: a match at position 2 shows
                    // languageNames[2].
                    while (languageIndex < OnlyIdeasActivity.languageCodes.length
                            && !OnlyIdeasActivity.languageCodes[languageIndex].equals(text)) {
                        languageIndex += 1;
                    }
                    // Unknown codes fall back to the first language.
                    if (languageIndex >= OnlyIdeasActivity.languageCodes.length) {
                        languageIndex = 0;
                    }
                    status.append(OnlyIdeasActivity.languageNames[languageIndex]).append(".");
                    activity.setStatus(status.toString(), false);
                    // Analysis restarts only after the status is shown, so the next replies use
                    // the saved language.
                    activity.startAnalysis(true);
                    break;
                }
                default: {
                    String requestedAction = text;
                    try {
                        // In this mode the task text is the requested action, sent together with
                        // the activity's paper identifiers and assets base URL.
                        ResearchPaperPayload payload = activity.discussionStore.fetchDiscussion(activity.paperId,
                                activity.conversionId, activity.paperTitle, activity.assetsBaseUrl, requestedAction);
                        activity.runOnUiThread(new DispatchTask3(activity, 1, payload));
                    } catch (Exception error) {
                        activity.runOnUiThread(new DiscussionErrorTask(activity, error, 1));
                    }
                    break;
                }
            }
    }
}
