/*
 * An ApiCall that changes one invitation on the server and then brings the local cache in line.
 * Mode 0 toggles the invitation's active state and returns a copy with the new state. Any other
 * mode deletes the invitation, drops it from the cached page and from the latest-invitation slot,
 * and returns null. Both modes call ensureAccountUnchanged after the request and before writing to
 * the cache.
 */
package app.ui;

import app.agent.http.AgentApiClient;

import art.lazying.echomind.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteUpdateTask implements ApiCall {
    public final int mode;
    public final MainActivity activity;
    public final InviteCode invite;

    public InviteUpdateTask(MainActivity mainActivity, InviteCode inviteCode, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.invite = inviteCode;
    }

    @Override
    public final InviteCode run() throws HttpErrorException, IOException, JSONException {
        switch (this.mode) {
            case 0:
                EchoMindRepository repo = this.activity.socialRepository;
                InviteCode oldInvite = this.invite;
                // An active invitation is sent "disable" and an inactive one "enable".
                boolean nextEnabled = !oldInvite.active;
                String sid = repo.requireSignedInUser();
                JSONObject body = AgentApiClient.postJson("/api/invite/update", sid, new JSONObject().put("code", oldInvite.code).put("action", nextEnabled ? "enable" : "disable"));
                // A missing or false success flag throws, using the server's error text or a
                // default message.
                if (!body.optBoolean("success", false)) {
                    throw new IllegalStateException(body.optString("error", "Invitation state was not updated."));
                }
                repo.ensureAccountUnchanged(sid);
                // Every field is copied unchanged except the active flag, which takes the new
                // state.
                InviteCode updated = new InviteCode(oldInvite.code, oldInvite.link, oldInvite.registerLink, oldInvite.landingLink, oldInvite.maxUses, oldInvite.usedCount, oldInvite.remaining, oldInvite.language, oldInvite.autoFriend, oldInvite.autoGroup, oldInvite.autoGroupName, oldInvite.autoGroupId, nextEnabled, oldInvite.createdAt, oldInvite.updatedAt);
                repo.saveInvitation(sid, updated);
                return updated;
            default:
                EchoMindRepository repo2 = this.activity.socialRepository;
                InviteCode old = this.invite;
                String sid2 = repo2.requireSignedInUser();
                JSONObject deleteResponse = AgentApiClient.postJson("/api/invite/update", sid2, new JSONObject().put("code", old.code).put("action", "delete"));
                if (!deleteResponse.optBoolean("success", false)) {
                    throw new IllegalStateException(deleteResponse.optString("error", "Invitation was not deleted."));
                }
                repo2.ensureAccountUnchanged(sid2);
                // The cached page is read for the same signed-in user whose id was sent with the
                // delete.
                InvitationPage page = (InvitationPage) repo2.loadCachedInvitations(sid2).value;
                ArrayList<InviteCode> remaining = new ArrayList<>();
                for (InviteCode invite : (List<InviteCode>) page.invitations) {
                    if (!old.code.equals(invite.code)) {
                        remaining.add(invite);
                    }
                }
                // The page is rewritten with the deleted code filtered out, remaining.size() and 0
                // as the next two values, and nextOffset lowered by one but not below zero; for
                // example, 20 becomes 19.
                repo2.saveInvitations(sid2, new InvitationPage(remaining, remaining.size(), 0, Math.max(0, page.nextOffset - 1), page.hasMore));
                InviteCode latest = repo2.loadLatestInvitation(sid2);
                // The stored latest invitation is cleared only when it is the one just deleted.
                if (latest != null && old.code.equals(latest.code)) {
                    repo2.store.setLatestInvitationJson(sid2, "");
                }
                return null;
        }
    }
}
