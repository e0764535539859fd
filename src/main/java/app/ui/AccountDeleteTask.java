/*
 * Runnable for the account-deletion flow, where kind picks the step. Kind 0 checks that the
 * request is still the activity's current attempt and, if so, posts a TaskWrapper of kind 3 to the
 * main thread. Any other kind runs the same check, then closes the confirmation dialog, resets the
 * activity to a signed-out state and returns to sign-in. Because both steps check
 * isCurrentAttempt, a result for a superseded request does nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import art.lazying.echomind.MainActivity;

public final class AccountDeleteTask implements Runnable {
   /**
    * 0 runs confirmDeletion; every other value runs finishDeletion.
    */
   public final int kind;
   public final MainActivity activity;
   public final StampedText request;
   public final AlertDialog dialog;


   public AccountDeleteTask(MainActivity activity, StampedText request, AlertDialog dialog, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.request = request;
      this.dialog = dialog;
   }

   private final void finishDeletion() {
      MainActivity activity = this.activity;
      if (activity.accountRepository.isCurrentAttempt(this.request)) {
         // The dialog is dismissed only while it is showing, so a dialog the user already closed
         // is left alone.
         if (this.dialog.isShowing()) {
            this.dialog.dismiss();
         }

         // The reset and the signed-out network state come before the toast and the sign-in
         // screen.
         activity.resetState3();
         SignInState state = SignInState.signedOut();
         activity.applyNetworkState(state);
         Toast.makeText(activity, activity.localize("Account deleted. Local private data was cleared.", "\u8d26\u53f7\u5df2\u5220\u9664\uff0c\u672c\u5730\u79c1\u4eba\u6570\u636e\u5df2\u6e05\u9664\u3002", "\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u524a\u9664\u3057\u3001\u7aef\u672b\u5185\u306e\u500b\u4eba\u30c7\u30fc\u30bf\u3092\u6d88\u53bb\u3057\u307e\u3057\u305f\u3002"), Toast.LENGTH_LONG).show();
         activity.showSignIn(6);
      }

   }

   private final void confirmDeletion() {
      MainActivity activity = this.activity;
      StampedText request = this.request;
      if (activity.accountRepository.isCurrentAttempt(request)) {
         AppUtils.postToMainThread(activity, new TaskWrapper(activity, request, this.dialog, 3));
      }

   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         this.confirmDeletion();
         return;
      default:
         this.finishDeletion();
      }
   }
}
