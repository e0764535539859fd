/*
 * Sends an invitation email for the signed-in user as an API call and returns the parsed
 * invitation. The body is the session settings plus the cleaned email and an optional code, posted
 * to /api/invite/send. The account is then checked to be unchanged before the result is saved both
 * as the latest invitation and among the stored ones.
 */
package app.ui;

import art.lazying.echomind.MainActivity;

import app.agent.http.AgentApiClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteEmailTask implements ApiCall {
    public final MainActivity activity;
    public final String email;
    public final String code;
    public final AutoAcceptSettings session;
    public InviteEmailTask(MainActivity activity, String email, String code,
            AutoAcceptSettings session) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.session = session;
    }

    @Override
    public InviteCode run() throws HttpErrorException, IOException, JSONException {
        EchoMindRepository repository = activity.socialRepository;
        // The handle is taken before the request and is used again for the account check and both
        // saves.
        String handle = repository.requireSignedInUser();
        JSONObject body = session.toJson()
                .put("email", EchoMindRepository.cleanField(email));
        // A code that cleans to empty is left out, so the body then has no "code" key.
        if (!EchoMindRepository.cleanField(code).isEmpty()) {
            body.put("code", EchoMindRepository.cleanField(code));
        }
        InviteCode invitation = EchoMindRepository.parseInvitationResponse("Invitation email was not sent.", AgentApiClient.postJson("/api/invite/send", handle, body));
        // Placed between the post and the saves, so the saves run only once this check has
        // returned.
        repository.ensureAccountUnchanged(handle);
        repository.saveLatestInvitation(handle, invitation);
        repository.saveInvitation(handle, invitation);
        return invitation;
    }
}
