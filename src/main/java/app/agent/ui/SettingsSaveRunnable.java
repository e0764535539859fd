/*
 * Runs off the main thread. It sends one PATCH carrying the new auto_session_naming value with the
 * client's session, then parses the reply. On success it posts an ActionTask holding the parsed
 * settings to the activity's main handler. The dialog, states array, switch and label are only
 * passed along, never touched here, so every view change happens in the posted tasks. Any
 * exception from requireSession, the request, JSON parsing or the success check goes to the
 * failure path, which posts a UiUpdateTask with that exception.
 */
package app.agent.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.d_2;

import art.lazying.echomind.agent.AgentActivity;

import app.agent.http.AgentApiClient;
import app.ui.ActionTask;
import app.ui.AgentSettings;
import app.ui.UiUpdateTask;

import org.json.JSONObject;

// Background task that PATCHes the auto session naming setting and posts the outcome back to
// the settings dialog on the main thread.
public final class SettingsSaveRunnable implements Runnable {
    public final boolean enabled;
    public final AgentActivity activity;
    public final AlertDialog dialog;
    public final boolean[] states;
    public final Switch toggle;
    public final TextView label;
    public final boolean flag;
    public SettingsSaveRunnable(AgentActivity activity, boolean enabled, AlertDialog dialog, boolean[] states, Switch toggle, TextView label, boolean flag) {
        this.activity = activity;
        this.enabled = enabled;
        this.dialog = dialog;
        this.states = states;
        this.toggle = toggle;
        this.label = label;
        this.flag = flag;
    }
    @Override
    public final void run() {
        boolean enabled = this.enabled;
        AlertDialog dialog = this.dialog;
        boolean[] states = this.states;
        Switch toggle = this.toggle;
        TextView label = this.label;
        AgentActivity act = this.activity;
        Handler handler = act.mainHandler;
        try {
            d_2 apiClient = act.apiClient;
            Object target = apiClient.target;
            JSONObject body = new JSONObject().put("auto_session_naming", enabled);
            // If requireSession throws, no request is sent and the failure task is posted.
            String session = apiClient.requireSession();
            String response = AgentApiClient.sendRequest(
                    "PATCH",
                    AgentApiClient.checkAgentPath("/api/agent/settings"),
                    body == null ? new JSONObject() : body,
                    session,
                    10000,
                    true,
                    null
            );
            JSONObject json = new JSONObject(response);
            // A reply that parses but does not pass checkSuccess also ends in the catch, so a
            // rejected save is reported the same way as a network error.
            d_2.checkSuccess("Agent settings could not be saved.", json);

            // optJSONObject hands null to fromJson when the reply has no "settings" object.
            AgentSettings settings = AgentSettings.fromJson(json.optJSONObject("settings"));
            ActionTask task = new ActionTask(act, dialog, settings, states, toggle, label, 17);
            handler.post(task);
        }
        catch(Exception exception) {
            // Only the failure path uses flag; the success task never receives it.
            boolean flag = this.flag;
            UiUpdateTask failureTask = new UiUpdateTask(act, dialog, states, toggle, flag, label, exception);
            handler.post(failureTask);
        }
    }
}
