/*
 * Group actions bound to one GroupSummary and MainActivity. run sends a PATCH through the
 * activity's group repository with the current session id and parses the reply. onFailure builds a
 * game-invite message and sends it over the activity's socket client, reporting the outcome with
 * toasts, which need a thread with a Looper.
 */
package app.ui;

import android.widget.Toast;

import app.agent.http.AgentApiClient;
import art.lazying.echomind.MainActivity;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a ResultLoader, mode 1 leaves the group and every other mode deletes it, both through a PATCH
 * with an "action" field. As a FailureCallback, it sends a game invite over the socket.
 */
public final class GameInviteHandler implements FailureCallback, ResultLoader {
    public final int mode;
    public final MainActivity activity;
    public final GroupSummary request;

    public GameInviteHandler(MainActivity mainActivity, GroupSummary groupSummary, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.request = groupSummary;
    }

    @Override // app.ui.ResultLoader
    public PendingResult run() throws HttpErrorException, IOException, JSONException {
        switch (this.mode) {
            case 1:
                EchoMindRepository echoMindRepository = this.activity.groupStore;
                String str = this.request.id;
                echoMindRepository.getClass();
                // The reply is parsed by parseGroupUpdate into the returned PendingResult. HTTP,
                // I/O and JSON errors propagate to the caller.
                return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(str), echoMindRepository.store.getSessionId(), new JSONObject().put("action", "leave")));
            default:
                EchoMindRepository echoMindRepository2 = this.activity.groupStore;
                String str2 = this.request.id;
                echoMindRepository2.getClass();
                return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(str2), echoMindRepository2.store.getSessionId(), new JSONObject().put("action", "delete")));
        }
    }

    /**
     * The three arguments are used as a round count, a game name and a difficulty for the invite.
     */
    @Override // app.ui.FailureCallback
    public void onFailure(int i, String str, String str2) {
        GroupSummary groupSummary = this.request;
        MainActivity mainActivity = this.activity;
        // A connection is requested before the payload is built and sent.
        mainActivity.connectFriendsSocket();
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("type", "game_invite");
            jSONObject.put("group_id", groupSummary.id);
            jSONObject.put("game", EchoMindRepository.normalizeGame(str));
            jSONObject.put("difficulty", EchoMindRepository.normalizeDifficulty(str2));
            // Rounds are clamped to 1..20, so 0 becomes 1, 25 becomes 20, and 7 stays 7.
            jSONObject.put("rounds", Math.max(1, Math.min(20, i)));
            // A new random UUID is made for each invite, so every message carries its own
            // client_nonce.
            jSONObject.put("client_nonce", UUID.randomUUID().toString());
            WebSocketClient webSocketClient = mainActivity.socketClient;
            // A null client and a false return from send both give the offline toast.
            if (webSocketClient != null && webSocketClient.send(jSONObject)) {
                Toast.makeText(mainActivity, "Game challenge sent to " + groupSummary.name + ".", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mainActivity, "Group socket is offline.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while building or sending, JSONException included, shows only this
            // generic toast.
            Toast.makeText(mainActivity, "Game invite failed.", Toast.LENGTH_SHORT).show();
        }
    }
}
