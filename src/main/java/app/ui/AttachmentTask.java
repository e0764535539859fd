/*
 * Holds an integer mode and a string value, and uses them in three roles: deleting an attachment
 * through the agent API, filling a JSON request body, and checking an asynchronous string result.
 * checkAttachmentStatus treats value as the session id. accept writes value as a title in mode 0,
 * and as a conversation id with a limit of 10 in any other mode. handleResult only accepts a
 * result that ends with value.
 */
package app.ui;

import android.text.TextUtils;

import app.agent.ui.SenderLabel;
import app.agent.http.AgentApiClient;

import tasks.ApiResult;
import tasks.ResultValidator;

import art.lazying.echomind.MainActivity;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttachmentTask implements JsonConsumer, ResultValidator {
    public final int mode;
    public final String value;

    public AttachmentTask(int i, String str) {
        this.mode = i;
        this.value = str;
    }

    /**
     * Returns 1 when the delete response has both success and deleted set to true, and 2 when the
     * server answers HTTP 404. It returns 3 for an empty session id, for any other failure, and
     * for a response that lacks either flag.
     */
    public int checkAttachmentStatus(SenderLabel attachmentDraft) {
        String sessionId = this.value;
        if (sessionId.isEmpty()) {
            return 3;
        }
        try {
            JSONObject response = AgentApiClient.deleteAgent("/api/agent/attachments/" + attachmentDraft.getLabel(), sessionId, new JSONObject());
            return response.optBoolean("success", false) && response.optBoolean("deleted", false) ? 1 : 3;
        } catch (HttpErrorException failure) {
            return failure.code == 404 ? 2 : 3;
        } catch (Exception ignored) {
            return 3;
        }
    }

    @Override
    public void accept(JSONObject request) throws JSONException {
        int i;
        String title = this.value;
        switch (this.mode) {
            case 0:
                i = MainActivity.INK_COLOR;
                request.put("title", title);
                return;
            default:
                i = MainActivity.INK_COLOR;
                request.put("conversation_id", title);
                request.put("limit", 10);
                return;
        }
    }

    @Override
    public Object handleResult(ApiResult token) throws ExecutionException {
        if (!token.isSuccessful()) {
            throw new ExecutionException(token.getException());
        }
        String value = (String) token.getResult();
        // A null or empty result, or one that does not end with value, is rejected; for example,
        // value "abc" accepts "x/abc" but rejects "abd".
        if (TextUtils.isEmpty(value) || !value.endsWith(this.value)) {
            throw new ExecutionException(new IllegalArgumentException("Unexpected Error: FID NOT matching!"));
        }
        return this.value;
    }

    /**
     * Mode 2 falls into the default branch of accept, so the body gets conversation_id and a limit
     * of 10.
     */
    public AttachmentTask(String sessionId, AgentApiClient apiClient) {
        this.mode = 2;
        this.value = sessionId;
    }
}
