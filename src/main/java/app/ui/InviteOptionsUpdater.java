/*
 * Sends changed auto-friend and auto-group options for an invite code to the server and, on
 * success, stores the resulting invite locally and returns it. It posts both switch states, the
 * code and the cleaned group name under the signed-in session. It then builds a new InviteCode
 * that copies every other field from the original. For the group name and id, the server's values
 * win, with the request and the old invite as fallbacks.
 */
package app.ui;

import android.widget.Switch;

import app.agent.http.AgentApiClient;
import art.lazying.echomind.MainActivity;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteOptionsUpdater
        implements ApiCall {
    public final MainActivity activity;

    public final InviteCode settings;

    public final Switch autoFriendSwitch;

    public final Switch autoGroupSwitch;

    public final String groupName;

    public InviteOptionsUpdater(MainActivity activity, InviteCode inviteSettings,
                                Switch autoFriendSwitch, Switch autoGroupSwitch, String groupName) {
        this.activity = activity;
        this.settings = inviteSettings;
        this.autoFriendSwitch = autoFriendSwitch;
        this.autoGroupSwitch = autoGroupSwitch;
        this.groupName = groupName;
    }

    @Override
    public InviteCode run()
            throws HttpErrorException, IOException, JSONException {
        MainActivity activity = this.activity;
        InviteCode inviteSettings = this.settings;
        Switch friendSetting = autoFriendSwitch;
        Switch groupSetting = autoGroupSwitch;
        String requestedGroupName = groupName;

        EchoMindRepository repository = activity.socialRepository;
        // Switch states are read when run is called, not when the updater is built.
        boolean autoFriendOnAccept = friendSetting.isChecked();
        boolean autoJoinGroupOnAccept = groupSetting.isChecked();
        String sessionId = repository.requireSignedInUser();
        JSONObject request = new JSONObject()
                .put("code", inviteSettings.code)
                .put("auto_friend", autoFriendOnAccept)
                .put("auto_group", autoJoinGroupOnAccept)
                .put("auto_group_name", EchoMindRepository.cleanField(requestedGroupName));
        JSONObject response = AgentApiClient.postJson("/api/invite/update", sessionId, request);
        // A reply without success set to true, including one with the key missing, fails the call
        // with the server's error text or a default message.
        if (!response.optBoolean("success", false)) {
            throw new IllegalStateException(response.optString("error", "Invitation options were not updated."));
        }
        // Runs between the request and the local save, so whatever it enforces about sessionId
        // applies before anything is stored.
        repository.ensureAccountUnchanged(sessionId);
        String autoGroupName = EchoMindRepository.cleanField(response.optString("auto_group_name", ""));
        // Example: if the server returns an empty name and the user typed " Team ", the saved name
        // is the cleaned form of " Team ".
        if (autoGroupName.isEmpty()) {
            autoGroupName = EchoMindRepository.cleanField(requestedGroupName);
        }
        String autoGroupId = EchoMindRepository.cleanField(response.optString("auto_group_id", ""));
        // If the server returns an empty id, the invite keeps its previous auto-group id.
        if (autoGroupId.isEmpty()) {
            autoGroupId = EchoMindRepository.cleanField(inviteSettings.autoGroupId);
        }
        InviteCode updated = new InviteCode(inviteSettings.code,
                                            inviteSettings.link,
                                            inviteSettings.registerLink,
                                            inviteSettings.landingLink,
                                            inviteSettings.maxUses,
                                            inviteSettings.usedCount,
                                            inviteSettings.remaining,
                                            inviteSettings.language,
                                            autoFriendOnAccept,
                                            autoJoinGroupOnAccept,
                                            autoGroupName,
                                            autoGroupId,
                                            inviteSettings.active,
                                            inviteSettings.createdAt,
                                            inviteSettings.updatedAt);
        repository.saveInvitation(sessionId, updated);
        return updated;
    }
}
