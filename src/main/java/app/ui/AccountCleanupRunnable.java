/*
 * Runs the sign-out cleanup steps for an account, choosing the step by mode. Modes 0 and 1 read
 * the session id, clear caches and sync data and log out through accountRepository, then hand the
 * next step to the UI thread with runOnUiThread. Mode 0 ends by passing the logout message to
 * ActivityTask2, while mode 1 re-posts this class with mode 2. Mode 2 posts an ActionDispatcher,
 * and any other mode resets activity state and shows the signed-out screen. Each mode goes no
 * further once isCurrentAttempt reports that the target is not the current attempt.
 */
package app.ui;

import android.widget.Toast;

import app.agent.http.AgentApiClient;
import app.cache.CacheInitializer;
import art.lazying.echomind.MainActivity;

import java.util.Locale;

public final class AccountCleanupRunnable implements Runnable {

    /**
     * Selects the branch in run: 0 and 1 do the cleanup, 2 posts the follow-up dispatch, and any
     * other value finishes the signed-out UI.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Token of the sign-out attempt that this runnable serves; each step compares it with
     * accountRepository so a superseded attempt stops early.
     */
    public final StampedText target;

    public AccountCleanupRunnable(MainActivity activity, StampedText target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void run() {

        switch (this.mode) {
            case 0: {
                // Skip all cleanup if another attempt has replaced this one.
                if (!this.activity.accountRepository.isCurrentAttempt(this.target)) {
                    return;
                }

                // Read before logout runs and passed to clearCaches as the account whose caches
                // are removed.
                String accountId = this.activity.settingsStore.getSessionId();

                // Number of attachments whose server cleanup could not be confirmed.
                int unconfirmed = CacheInitializer.clearCaches(this.activity, new AgentApiClient(7), accountId);

                this.activity.cacheLoader.clearSyncData();
                String message = this.activity.accountRepository.logout(this.target).message;
                // runIfCurrent returns false for a stale attempt; the message is then dropped and
                // nothing reaches the UI.
                if (!this.activity.accountRepository.runIfCurrent(this.target, new MainActivityTask2(this.activity, 29))) {
                    return;
                }

                // A non-zero count appends a space and a localized note; for example, 2 formats
                // the %d as 2 in the default locale after the logout message.
                if (unconfirmed != 0) {
                    message = message + " " + String.format(Locale.getDefault(), this.activity.localize("Server cleanup was not confirmed for %d Agent attachment(s); unbound files expire automatically.", "\u6709 %d \u4e2a\u667a\u80fd\u4f53\u9644\u4ef6\u672a\u786e\u8ba4\u5b8c\u6210\u670d\u52a1\u5668\u6e05\u7406\uff1b\u672a\u7ed1\u5b9a\u6587\u4ef6\u4f1a\u81ea\u52a8\u8fc7\u671f\u3002", "%d \u4ef6\u306e\u30a8\u30fc\u30b8\u30a7\u30f3\u30c8\u6dfb\u4ed8\u30d5\u30a1\u30a4\u30eb\u306f\u30b5\u30fc\u30d0\u30fc\u524a\u9664\u3092\u78ba\u8a8d\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u672a\u9001\u4fe1\u30d5\u30a1\u30a4\u30eb\u306f\u81ea\u52d5\u7684\u306b\u671f\u9650\u5207\u308c\u306b\u306a\u308a\u307e\u3059\u3002"), Integer.valueOf(unconfirmed));
                }
                // ActivityTask2 with code 1 receives the final message on the UI thread.
                this.activity.runOnUiThread(new ActivityTask2(this.activity, this.target, message, 1));
                break;
            }
            case 1: {

                if (!this.activity.accountRepository.isCurrentAttempt(this.target)) {
                    return;
                }

                String accountId = this.activity.settingsStore.getSessionId();

                // Unlike mode 0, this mode closes sockets first and ignores both the clearCaches
                // count and the logout message.
                this.activity.closeSockets();


                this.activity.cacheLoader.clearSyncData();

                CacheInitializer.clearCaches(this.activity, new AgentApiClient(7), accountId);

                this.activity.accountRepository.logout(this.target);

                if (!this.activity.accountRepository.runIfCurrent(this.target, new NotificationActionRunnable(this.activity, 3))) {
                    return;
                }

                // Mode 2 of this class runs next on the UI thread, checks the attempt again and
                // posts ActionDispatcher kind 6.
                this.activity.runOnUiThread(new AccountCleanupRunnable(this.activity, this.target, 2));
            }
            break;
            // Handles every mode other than 0, 1 and 2; it resets state, applies the signed-out
            // network state, shows a long toast and opens tab 6.
            default: {
                if (!this.activity.accountRepository.isCurrentAttempt(this.target)) {
                    break;
                }

                this.activity.resetState3();
                this.activity.applyNetworkState(SignInState.signedOut());
                Toast.makeText(this.activity, this.activity.localize("Local private data cleared. Your account still exists.", "\u672c\u5730\u79c1\u4eba\u6570\u636e\u5df2\u6e05\u9664\uff0c\u8d26\u53f7\u4ecd\u7136\u5b58\u5728\u3002", "\u7aef\u672b\u5185\u306e\u500b\u4eba\u30c7\u30fc\u30bf\u3092\u6d88\u53bb\u3057\u307e\u3057\u305f\u3002\u30a2\u30ab\u30a6\u30f3\u30c8\u306f\u6b8b\u3063\u3066\u3044\u307e\u3059\u3002"), Toast.LENGTH_LONG).show();
                this.activity.showTab(6);
            }
            break;
            // Posts through AppUtils rather than running the dispatcher inline, and only while the
            // attempt is still current.
            case 2: {
                if (this.activity.accountRepository.isCurrentAttempt(this.target)) {
                    AppUtils.postToMainThread(this.activity, new ActionDispatcher(this.activity, 6, this.target));
                }
            }
        }

    }
}
