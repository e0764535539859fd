/*
 * Chains background and UI-thread work for loading a discussion timeline or a page of post
 * comments. Each step creates a new task with the same offset, attempt and refresh values and a
 * different tier, so one class carries the whole pipeline. Timeline work runs on the activity's
 * executor, and its result or failure is posted back with runOnUiThread. Comment loading runs
 * wherever the task is executed and posts either a ShowCommentsTask or a RetryRunnable to the UI
 * thread.
 */
package app.ui;

import android.app.Activity;
import android.util.Log;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.OnlyIdeasDiscussionActivity;

/**
 * Tier 0 queues a timeline fetch, tier 1 fetches it in the background, tier 2 shows it,
 * tier 3 loads a page of comments for a post.
 */
public final class CommentLoadTask2 implements Runnable {
    public final int tier;
    public final Activity activity;
    /**
     * Holds a CommentPanel for tier 3 and a BriefParser otherwise. run() casts it according
     * to the tier.
     */
    public final Object brief;
    public final int offset;
    public final int attempt;
    public final boolean refresh;

    /**
     * Always sets tier 3, which run() handles in its default branch, and stores the panel in
     * brief.
     */
    public CommentLoadTask2(MainActivity activity, CommentPanel panel, int offset, int attempt, boolean refresh) {
        this.tier = 3;
        this.activity = activity;
        this.brief = panel;
        this.offset = offset;
        this.attempt = attempt;
        this.refresh = refresh;
    }

    /**
     * The caller chooses the tier; 0 starts the timeline chain, and the later tiers are created by
     * run() itself.
     */
    public CommentLoadTask2(
        OnlyIdeasDiscussionActivity activity,
        BriefParser timeline,
        int offset,
        boolean refresh,
        int attempt,
        int tier
    ) {
        this.tier = tier;
        this.activity = activity;
        this.brief = timeline;
        this.offset = offset;
        this.refresh = refresh;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        // Any tier other than 0, 1 or 2 falls to the default branch, which is where the panel
        // constructor's tier 3 ends up.
        switch (tier) {
            case 0: {
                OnlyIdeasDiscussionActivity discussion = (OnlyIdeasDiscussionActivity) activity;
                BriefParser timeline = (BriefParser) brief;
                // Resubmits the same arguments as tier 1 so that the fetch runs on the executor
                // rather than on the calling thread.
                discussion.executor.execute(new CommentLoadTask2(discussion, timeline, offset, refresh, attempt, 1));
                return;
            }
            case 1: {
                OnlyIdeasDiscussionActivity discussion = (OnlyIdeasDiscussionActivity) activity;
                BriefParser timeline = (BriefParser) brief;
                int colorBackground = OnlyIdeasDiscussionActivity.COLOR_BACKGROUND;
                try {
                    BriefParser fetchedTimeline =
                        discussion.discussionStore.fetchBriefStatus((String) timeline.storedId);
                    discussion.runOnUiThread(
                        new CommentLoadTask2(discussion, fetchedTimeline, offset, refresh, attempt, 2));
                } catch (Exception error) {
                    // Any exception from the fetch is reported on the UI thread together with the
                    // offset, so the failure handler can relate it to the request.
                    discussion.runOnUiThread(new AnalysisFailureTask(discussion, error, offset, 0));
                }
                return;
            }
            case 2: {
                OnlyIdeasDiscussionActivity discussion = (OnlyIdeasDiscussionActivity) activity;
                BriefParser timeline = (BriefParser) brief;
                int colorBackground = OnlyIdeasDiscussionActivity.COLOR_BACKGROUND;
                // The attempt count is incremented here, so a chain started with attempt 0 reports
                // attempt 1 to handleItemResult.
                discussion.handleItemResult(timeline, offset, refresh, attempt + 1);
                return;
            }
            default: {
                MainActivity main = (MainActivity) activity;
                CommentPanel panel = (CommentPanel) brief;
                int inkColor = MainActivity.INK_COLOR;
                try {
                    // The page is selected by the panel's post id, the viewer id and the offset.
                    IndexedItems items = main.postRepository.fetchComments(panel.post.postId, panel.viewerId, offset);
                    main.runOnUiThread(new ShowCommentsTask(main, attempt, panel, refresh, items));
                } catch (Exception error) {
                    // Logs the post id and offset along with the exception before the retry is
                    // scheduled.
                    Log.w("EchoMindNative", "Comment load failed for post=" + panel.post.postId + " offset=" + offset, error);
                    // The retry receives the unchanged attempt count and the same panel.
                    main.runOnUiThread(new RetryRunnable(attempt, panel));
                }
                return;
            }
        }
    }
}
