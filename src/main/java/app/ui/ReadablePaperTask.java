/*
 * Runnable for readable-paper conversion status in OnlyIdeasActivity, where job.title carries the
 * job status and job.url the task id. Kind 0 handles the start response and any other kind handles
 * one poll result. Both show the paper when the status is completed. Non-final results schedule a
 * RefreshRunnable of kind 3 on mainHandler, after 900 ms for the start and 2500 ms after each
 * poll.
 */
package app.ui;

import android.widget.TextView;

import art.lazying.echomind.OnlyIdeasActivity;

public final class ReadablePaperTask implements Runnable {
   public final int kind;
   public final OnlyIdeasActivity activity;
   public final LinkPreview job;

   public ReadablePaperTask(OnlyIdeasActivity activity, LinkPreview job, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.job = job;
   }

   private final void showConversionStarted() {
      OnlyIdeasActivity activity = this.activity;
      LinkPreview job = this.job;
      int color = OnlyIdeasActivity.backgroundColor;
      // Records the task id on the activity before any poll is scheduled.
      activity.taskId = job.url;
      TextView statusView = activity.convertStatusView;
      String message;
      if ("completed".equals(job.title)) {
         message = "Completed · the readable paper is cached.";
      } else {
         message = "Readable-paper conversion · " + job.title;
      }

      OnlyIdeasActivity.setStatus(statusView, message, false);
      if ("completed".equals(job.title)) {
         activity.showReadablePaper(job);
      } else {
         // The poll counter restarts for each new conversion.
         activity.pollCount = 0;
         activity.mainHandler.postDelayed(new RefreshRunnable(activity, 3), 900L);
      }

   }

   private final void handlePollResult() {
      OnlyIdeasActivity activity = this.activity;
      LinkPreview job = this.job;
      int color = OnlyIdeasActivity.backgroundColor;
      String status = job.title;
      if ("completed".equals(status)) {
         activity.showReadablePaper(job);
      } else if ("error".equals(status)) {
         OnlyIdeasActivity.setStatus(activity.convertStatusView, "Readable-paper conversion failed.", true);
         activity.convertButton.setEnabled(true);
         activity.setProgressVisible(false);
      } else {
         OnlyIdeasActivity.setStatus(activity.convertStatusView, "Creating readable paper · " + status, false);
         activity.mainHandler.postDelayed(new RefreshRunnable(activity, 3), 2500L);
      }

   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         this.showConversionStarted();
         return;
      default:
         this.handlePollResult();
      }
   }
}
