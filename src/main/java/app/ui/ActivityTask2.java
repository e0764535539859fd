/*
 * Runs one of three sign-in follow-ups chosen by the action code, and each does nothing unless the
 * captured session is still the repository's current attempt. Action 0 calls /api/whoami with the
 * stored session id and turns the reply into a SignInState. It passes side effects to the
 * repository through runIfCurrent, then posts an AuthCheckTask to the UI thread. Action 1 only
 * forwards the message to the main thread inside a TaskWrapper. Any other action resets the
 * activity to signed out, shows the message as a long toast and switches to tab 6.
 */
package app.ui;

import android.widget.Toast;

import art.lazying.echomind.MainActivity;

import org.json.JSONObject;

import app.agent.http.AgentApiClient;

public final class ActivityTask2 implements Runnable {

    /**
     * Picks the branch in run: 0, 1, or any other value for the signed-out path.
     */
    public final int action;
    public final MainActivity activity;
    public final StampedText session;
    public final String message;

    public ActivityTask2(MainActivity activity, StampedText session, String errorMessage, int action) {
        this.action = action;
        this.activity = activity;
        this.session = session;
        this.message = errorMessage;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                EchoMindRepository2 repository = activity.accountRepository;
                StampedText session = this.session;
                SignInState signInState;
                // A stale session skips the network call and goes straight to the offline state.
                if (!repository.isCurrentAttempt(session)) {
                    signInState = new SignInState(4, "Offline: session unknown", 0, "");
                } else {
                    String sessionId = ((AccountStore) repository.owner).getSessionId();
                    try {
                        JSONObject response = AgentApiClient.getJson("/api/whoami", sessionId);
                        JSONObject user = response.optJSONObject("user");
                        // The reply counts as signed in only when it has a user object and
                        // authenticatedUserId returns a positive id; anything else takes the
                        // signed-out branch.
                        int userId = EchoMindRepository2.authenticatedUserId(response);
                        String name = "user";
                        if (user != null && userId > 0) {
                            String username = user.optString("username");
                            String email = user.optString("email");
                            // The name falls back from a non-blank username to a non-blank email
                            // to the literal "user"; e.g. username "  " and email "a@b" gives
                            // "a@b".
                            if (username != null && !username.trim().isEmpty()) {
                                name = username;
                            } else if (email != null && !email.trim().isEmpty()) {
                                name = email;
                            }
                            signInState = SignInState.signedIn(userId, name);
                            // If the session went stale before the repository update could be
                            // queued, the signed-in result is dropped and the offline state is
                            // reported.
                            if (!repository.runIfCurrent(session, new CommentUpdateTask(repository, response, signInState, 15))) {
                                signInState = new SignInState(4, "Offline: session unknown", 0, "");
                            }
                        } else {
                            signInState = SignInState.signedOut();
                            repository.runIfCurrent(session, new DeliveryRunnable(repository, signInState, 0));
                        }
                    } catch (Exception ex) {
                        signInState = new SignInState(4, "Offline: session unknown", 0, "");
                        repository.runIfCurrent(session, new DeliveryRunnable(repository, signInState, 1));
                    }
                }
                // Checked again because a newer attempt may have started while the request was
                // running.
                if (activity.accountRepository.isCurrentAttempt(session)) {
                    if (signInState.userId == 2) {
                        String message = this.message;
                        if (message != null && !message.trim().isEmpty()) {
                            // If the message task cannot be queued because the session went stale,
                            // the UI update is abandoned as well.
                            if (!activity.accountRepository.runIfCurrent(session, new MainActivityTask(1, activity, message))) {
                                return;
                            }
                        }
                    }
                    activity.runOnUiThread(new AuthCheckTask(activity, session, signInState, 0));
                    return;
                }
                return;
            case 1:
                MainActivity activity2 = this.activity;
                EchoMindRepository2 repository2 = activity2.accountRepository;
                StampedText session2 = this.session;
                if (repository2.isCurrentAttempt(session2)) {
                    AppUtils.postToMainThread(activity2, new TaskWrapper(activity2, session2, this.message));
                    return;
                }
                return;
            default:
                MainActivity activity3 = this.activity;
                if (activity3.accountRepository.isCurrentAttempt(this.session)) {
                    activity3.resetState3();
                    activity3.applyNetworkState(SignInState.signedOut());
                    Toast.makeText(activity3, this.message, Toast.LENGTH_LONG).show();
                    activity3.showTab(6);
                    return;
                }
                return;
        }
    }
}
