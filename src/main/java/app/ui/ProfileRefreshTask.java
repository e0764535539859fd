/*
 * Reloads the profile and invitations off the UI thread, each only when its flag is set, and posts
 * the results to an ActionTask on the UI thread. Both values start from the activity's cached
 * copies, so a skipped or failed load hands back the previous data along with an error message.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

public final class ProfileRefreshTask implements Runnable {
    public final MainActivity activity;
    public final boolean refreshProfile;
    public final boolean refreshInvitations;
    public final StampedText account;
    public final ProfileViews listener;

    public ProfileRefreshTask(MainActivity activity, boolean refreshProfile, boolean refreshInvitations, StampedText account, ProfileViews listener) {
        this.activity = activity;
        this.refreshProfile = refreshProfile;
        this.refreshInvitations = refreshInvitations;
        this.account = account;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean refreshProfile = this.refreshProfile;
        boolean refreshInvitations = this.refreshInvitations;
        StampedText account = this.account;
        UserProfile profile = activity.accountInfo;
        InvitationPage invitationBatch = activity.cachedFriends;
        // Keeps only the first failure, so a profile error is not replaced by a later invitation
        // error.
        String error = "";
        if (refreshProfile) {
            try {
                profile = activity.socialRepository.loadProfile();
            } catch (Exception profileError) {
                error = MainActivity.errorMessage3(profileError, "Profile refresh failed.");
            }
        }
        if (refreshInvitations) {
            try {
                invitationBatch = activity.socialRepository.loadInvitations(0);
                // Invitations are saved only while isSessionCurrent accepts the account captured
                // at creation and the stored session id is not blank.
                if (activity.isSessionCurrent(account)) {
                    // Cache the fresh invitations for the signed-in user.
                    EchoMindRepository other = activity.socialRepository;
                    String sessionUserId = other.store.getSessionId();
                    if (!EchoMindRepository.cleanField(sessionUserId).isEmpty()) {
                        other.saveInvitations(sessionUserId, invitationBatch);
                    }
                }
            } catch (Exception invitationError) {
                if (error.isEmpty()) error = MainActivity.errorMessage3(invitationError, "Invitation refresh failed.");
            }
        }
        // Posted even when both loads fail, carrying the cached values and the error text.
        activity.runOnUiThread(new ActionTask(activity, account, profile, invitationBatch, listener, error, 5));
    }
}
