/*
 * Three unrelated callbacks that share one set of fields. accept fills a content request body,
 * handleResult binds the service again when the result is 402, and run sends an invite-policy
 * update for a group. Each method casts payload and target differently, so the constructor must
 * match the method used. The (String, boolean, Object, int) form fits accept; the (Context,
 * Object, boolean, int) form fits handleResult and run.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;

import art.lazying.echomind.MainActivity;

import app.agent.http.AgentApiClient;
import app.reward.MessagingBridge;

import common.MultiAction;
import executors.ImmediateExecutor;
import platform.PlatformVersion;
import tasks.ApiResult;
import tasks.ResultValidator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyUpdateTask implements JsonConsumer, ResultLoader, ResultValidator {
    public final int kind;
    public final Object payload;
    public final Object target;
    /**
     * Read differently by each method: in accept it decides whether conversation_id is added, in
     * handleResult it is passed to bindService, and in run it becomes the allow value.
     */
    public final boolean writeContent;

    public PolicyUpdateTask(Context context, Object obj, boolean writeContent, int i) {
        this.kind = i;
        this.payload = context;
        this.target = obj;
        this.writeContent = writeContent;
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        int i = this.kind;
        Object obj = this.target;
        boolean includeConversation = this.writeContent;
        String str = (String) this.payload;
        switch (i) {
            case 0: {
                String conversationId = (String) obj;
                int inkColor = MainActivity.INK_COLOR;
                json.put("content", str);
                if (includeConversation) {
                    json.put("conversation_id", conversationId);
                }
                break;
            }
            default: {
                final ChatRef bindingView = (ChatRef) obj;
                int inkColor = MainActivity.INK_COLOR;
                json.put("content", str);
                if (includeConversation) {
                    json.put("conversation_id", bindingView.id);
                }
                break;
            }
        }
    }

    @Override
    public Object handleResult(ApiResult result) {
        Context context = (Context) this.payload;
        Intent intent = (Intent) this.target;
        // The result passes through unchanged unless the platform is supported and the integer
        // result is exactly 402; on an unsupported platform the result is not read at all. For 402
        // it binds again and maps the outcome with MultiAction 11 on an immediate executor.
        if (!PlatformVersion.isSupported() || ((Integer) result.getResult()).intValue() != 402) {
            return result;
        }
        return MessagingBridge.bindService(context, intent, this.writeContent).continueWith(new ImmediateExecutor(), new MultiAction(11));
    }

    @Override
    public PendingResult run() throws HttpErrorException, IOException, JSONException {
        MainActivity activity = (MainActivity) this.payload;
        GroupSummary group = (GroupSummary) this.target;
        EchoMindRepository repo = activity.groupStore;
        String groupId = group.id;
        // Body sent is {"action":"invite_policy","allow":true} or the same with false, taken from
        // writeContent.
        JSONObject object = new JSONObject().put("action", "invite_policy").put("allow", this.writeContent);
        // Sends the body as a PATCH to the group's URL under the store's session id and parses the
        // reply into a group update.
        return EchoMindRepository.parseGroupUpdate(AgentApiClient.patchJson(AppUtils.groupUrl(groupId), repo.store.getSessionId(), object));
    }

    public PolicyUpdateTask(String str, boolean writeContent, Object obj, int i) {
        this.kind = i;
        this.payload = str;
        this.writeContent = writeContent;
        this.target = obj;
    }
}
