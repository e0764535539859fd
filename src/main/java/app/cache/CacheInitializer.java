package app.cache;

import android.content.Context;
import android.content.SharedPreferences;

import app.agent.http.AgentApiClient;
import app.agent.ui.Attachment;
import app.agent.ui.SenderLabel;
import app.ui.AttachmentTask;
import app.ui.SyncDatabase;

import org.json.JSONArray;

/** Clears an account's Agent attachment receipts when it signs out or clears its local data. */
public final class CacheInitializer {
    private CacheInitializer() {
    }

    /**
     * Asks the server to delete each attachment the account uploaded but never sent, then forgets
     * them. Returns how many deletions the server did not confirm (already gone counts as done).
     */
    public static int clearCaches(Context context, AgentApiClient client, String account) {
        String session = account == null ? "" : account.trim();
        String key = "receipts." + SyncDatabase.hashAccount(session);
        SharedPreferences receipts = context.getApplicationContext().getSharedPreferences("echomind_agent_attachment_receipts", Context.MODE_PRIVATE);
        int unconfirmed = 0;
        try {
            JSONArray pending = new JSONArray(receipts.getString(key, "[]"));
            AttachmentTask deleter = new AttachmentTask(session, client);
            for (int i = 0; i < pending.length(); i++) {
                Attachment attachment = Attachment.parse(pending.optJSONObject(i));
                if (attachment != null && deleter.checkAttachmentStatus(new SenderLabel("", attachment)) == 3) {
                    unconfirmed++;
                }
            }
        } catch (Exception ignored) {
        }
        receipts.edit().remove(key).apply();
        return unconfirmed;
    }
}
