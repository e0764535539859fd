/*
 * Runnable that reports one caught exception in the UI, with kind choosing the message and
 * anything else to update. Most kinds only show a toast built from errorMessage, errorMessage3,
 * friendsLoadError or groupsErrorMessage. Kinds 0 and 5 store the text in groupStatus and call
 * loadThreadIfNeeded, kinds 1 and 2 end a friends or groups load, and kind 9 reports through
 * showStatus instead of a toast.
 */
package app.ui;

import android.widget.TextView;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class ErrorDispatchTask implements Runnable {
   /**
    * Values 0 to 10 have their own cases; 11 and any other value fall to the moderation-failure
    * toast.
    */
   public final int kind;
   public final MainActivity activity;
   public final Exception error;


   public ErrorDispatchTask(MainActivity activity, Exception error, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.error = error;
   }

   @Override
   public final void run() {
      MainActivity activity = this.activity;
      Exception error = this.error;
      switch(this.kind) {
      case 0:
         activity.groupStatus = MainActivity.errorMessage(error, "Could not save this image locally.");
         activity.loadThreadIfNeeded();
         // The toast reads groupStatus back, so it shows the same text that was just stored.
         Toast.makeText(activity, activity.groupStatus, Toast.LENGTH_LONG).show();
         return;
      case 1:
         // The loading flags change before the status text and renderFriends, so the render sees a
         // finished load; a missing status view is skipped.
         activity.friendsLoading = false;
         activity.friendsLoaded = true;
         TextView friendsStatus = activity.friendsStatusView;
         if (friendsStatus != null) {
            friendsStatus.setText(MainActivity.friendsLoadError(error));
         }

         activity.renderFriends();
         return;
      case 2:
         // Same order as for friends: flags first, then the summary text if that view exists, then
         // renderGroupList.
         activity.groupsLoading = false;
         activity.groupsLoaded = true;
         TextView summary = activity.summaryView;
         if (summary != null) {
            summary.setText(MainActivity.groupsErrorMessage(error));
         }

         activity.renderGroupList();
         return;
      case 3:
         Toast.makeText(activity, MainActivity.errorMessage(error, "Could not update the group logo."), Toast.LENGTH_LONG).show();
         return;
      case 4:
         Toast.makeText(activity, MainActivity.friendsLoadError(error), Toast.LENGTH_LONG).show();
         return;
      case 5:
         activity.groupStatus = MainActivity.errorMessage(error, "Voice could not be saved to the durable outbox; the recorder copy was kept privately.");
         activity.loadThreadIfNeeded();
         return;
      case 6:
         Toast.makeText(activity, MainActivity.friendsLoadError(error), Toast.LENGTH_LONG).show();
         return;
      case 7:
         Toast.makeText(activity, MainActivity.errorMessage3(error, "Friend request failed."), Toast.LENGTH_SHORT).show();
         return;
      case 8:
         Toast.makeText(activity, MainActivity.groupsErrorMessage(error), Toast.LENGTH_LONG).show();
         return;
      case 9:
         activity.showStatus("Local test worked, but the server test failed: " + MainActivity.errorMessage(error, "unknown error"));
         return;
      case 10:
         Toast.makeText(activity, MainActivity.errorMessage(error, "Group update failed."), Toast.LENGTH_LONG).show();
         return;
      default:
         Toast.makeText(activity, MainActivity.errorMessage(error, "Request moderation failed."), Toast.LENGTH_LONG).show();
      }
   }
}
